/*
 * Checks that start-up with SampleApplicationLike starts BDLocationService, and that the service
 * stores a simulated GPS position in its static latitude and longitude strings only when location
 * permission is granted. Both tests go through runStartedServiceAndMove, which takes the
 * application's next started service intent, builds and starts that service, and feeds it one
 * location. The static fields outlive each service, so the test without permission clears them
 * first.
 */
package com.zenterex.yipeitong.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import com.zenterex.yipeitong.SampleApplicationLike;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** SampleApplicationLike's start-up and the location service it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SampleApplicationLike.class)
public class BDLocationServiceTest {

    /**
     * Fails unless the next started service is BDLocationService running with a foreground
     * notification. The main looper is idled after the simulated location so that callbacks posted
     * to it run before the caller reads the static fields.
     */
    private void runStartedServiceAndMove(double lat, double lng) {
        SampleApplicationLike app = (SampleApplicationLike) RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BDLocationService.class.getName(), started.getComponent().getClassName());
        BDLocationService service = Robolectric.buildService(BDLocationService.class, started).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startUpKeepsThePositionInTheLocationService() {
        // Start-up is expected to have created the dssp directory in external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "dssp").isDirectory());
        // The permission is granted before runStartedServiceAndMove builds the service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        runStartedServiceAndMove(31.2304, 121.4737);
        assertEquals("31.2304", BDLocationService.latitude);
        assertEquals("121.4737", BDLocationService.longitude);
    }

    @Test
    public void withoutLocationPermissionTheServiceRunsAndKnowsNothing() {
        // These are statics, so a position stored by an earlier run could still be there and make
        // the null checks meaningless.
        BDLocationService.latitude = BDLocationService.longitude = null;
        runStartedServiceAndMove(31.2304, 121.4737);
        assertNull(BDLocationService.latitude);
        assertNull(BDLocationService.longitude);
    }
}
