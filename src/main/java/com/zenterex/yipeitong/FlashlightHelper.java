/*
 * open and close both go through setTorch. On each call it searches the camera ids in order and
 * switches the first one that reports a flash. Both calls therefore reach the same camera as long
 * as the id list stays the same.
 */
package com.zenterex.yipeitong;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

/**
 * Turns the torch of the first camera that has a flash on and off.
 */
public class FlashlightHelper {
    private static final String TAG = "FlashlightHelper";
    private final CameraManager cameraManager;

    public FlashlightHelper(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public void open() {
        setTorch(true);
    }

    public void close() {
        setTorch(false);
    }

    private void setTorch(boolean on) {
        // The torch mode exists from Android 6.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            // For example, with "0" having a flash and "1" having none, camera "0" is switched and
            // the loop stops. With no camera that has a flash, nothing happens.
            for (String id : cameraManager.getCameraIdList()) {
                Boolean flash = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                // The characteristic can be null, and Boolean.TRUE.equals counts null as no flash.
                if (Boolean.TRUE.equals(flash)) {
                    cameraManager.setTorchMode(id, on);
                    return;
                }
            }
        } catch (CameraAccessException e) {
            // Access failures are logged, not thrown, so callers see no error.
            Log.e(TAG, e.toString());
        }
    }
}
