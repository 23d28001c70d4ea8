/*
 * A pass-through screen. onCreate collects the listed permissions that are not yet granted and
 * either opens the app's launch activity at once or asks for them. The result callback opens the
 * launch activity whatever the user chose. openApp finishes this activity, so no screen of its own
 * stays behind.
 */
package com.zenterex.yipeitong;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry of the module: asks for the runtime permissions its screens use that are not granted yet,
 * then opens the app's start screen and closes.
 */
public class CheckPermissionActivity extends AppCompatActivity {
    /**
     * Ties onRequestPermissionsResult to this request. A result with any other code is ignored.
     */
    private static final int REQUEST_CODE = 1;
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // For example, if only CAMERA and CALL_PHONE are not granted, missing holds those two
            // and only they are requested.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            openApp();
        } else {
            // toArray with an empty array returns an array sized to the list.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This branch also runs when the request was interrupted and grantResults is empty.
        if (requestCode == REQUEST_CODE) {
            // A screen that needs a refused permission asks for it again itself
            openApp();
        }
    }

    private void openApp() {
        // getLaunchIntentForPackage returns null when the package has no launcher activity. In
        // that case the screen only closes.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            startActivity(intent);
        }
        finish();
    }
}
