package com.netease.nimlib.sdk.avchat.video;

import android.graphics.Bitmap;

/**
 * Stand-in for NetEase's AV chat SDK: a camera capturer with no camera. Its frames are one plain
 * colour, green for the back camera and indigo for the front one.
 */
public class AVChatCameraCapturer {
    private final boolean front;

    AVChatCameraCapturer(boolean front) {
        this.front = front;
    }

    /** The current frame. */
    public Bitmap frame() {
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(front ? 0xFF3F51B5 : 0xFF4CAF50);
        return frame;
    }
}
