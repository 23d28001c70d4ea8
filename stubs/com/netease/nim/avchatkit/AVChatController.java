package com.netease.nim.avchatkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.video.AVChatCameraCapturer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Replacement for NetEase's AV chat kit: the call controller, which drives the torch and takes
 * snapshots while the call screen is up.
 */
public class AVChatController {
    private final Context context;
    private boolean flash;

    AVChatController(Context context) {
        this.context = context;
    }

    /** Turns the torch of the first camera on, or off again. */
    public void toggleFlash() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            cameras.setTorchMode(cameras.getCameraIdList()[0], !flash);
            flash = !flash;
        } catch (Exception e) {
            Log.e("AVChatController", "toggleFlash", e);
        }
    }

    /** Writes the camera's current frame to a PNG file; its path, or null. */
    String snapshot(String account) {
        AVChatCameraCapturer capturer = AVChatManager.getInstance().getVideoCapturer();
        if (capturer == null) return null;
        File file = new File(context.getCacheDir(), account + "-" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            capturer.frame().compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getPath();
        } catch (IOException e) {
            Log.e("AVChatController", "snapshot", e);
            return null;
        }
    }
}
