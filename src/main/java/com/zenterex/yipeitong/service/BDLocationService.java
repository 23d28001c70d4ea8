/*
 * Runs in the foreground under a low-importance notification. On each start command, if a location
 * permission is granted, it registers for updates from every enabled provider and seeds the static
 * fields from each provider's last known fix. Each fix overwrites latitude and longitude at once
 * and starts a thread that later overwrites address. A failed or empty lookup keeps the previous
 * address.
 */
package com.zenterex.yipeitong.service;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Foreground service that keeps the device's last known position for the photo screens: latitude
 * and longitude as text, and the street address found for them. The fields stay null until the
 * first fix, and without a location permission at start.
 */
public class BDLocationService extends Service implements LocationListener {
    private static final String TAG = "BDLocationService";
    /**
     * Channel id shared by the channel created on API 26 and later and by the foreground
     * notification.
     */
    private static final String CHANNEL_ID = "location";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Updates are asked for at most about every 10 seconds and after a move of at least 10 metres.
     */
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    /**
     * Static so that other screens can read them without binding. For example, a latitude of 31.5
     * is stored as "31.5".
     */
    public static String latitude;
    public static String longitude;
    public static String address;

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist from API 26. The channel is created before startForeground
        // because the notification names it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "定位", NotificationManager.IMPORTANCE_LOW));
        }
        // Called in onCreate, so the service enters the foreground soon after it has been started.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("正在定位")
                .build());
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Either permission is enough. Without both, nothing is registered and the fields keep
        // their values.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Runs on every start command, including a sticky restart.
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
                // The last known fix fills the fields at once. With several providers, the last
                // one in the list that has a fix wins.
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    onLocationChanged(last);
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(final Location location) {
        latitude = String.valueOf(location.getLatitude());
        longitude = String.valueOf(location.getLongitude());
        // Geocoder may go to the network, so the address is looked up off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // At most one result is requested, and only its first address line is kept.
                    List<Address> found = new Geocoder(BDLocationService.this, Locale.getDefault())
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (found != null && !found.isEmpty()) {
                        address = found.get(0).getAddressLine(0);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "no address for " + location, e);
                }
            }
        }).start();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        // One call removes this listener from every provider it was registered with.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }
}
