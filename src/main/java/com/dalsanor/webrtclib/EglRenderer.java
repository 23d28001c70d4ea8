package com.dalsanor.webrtclib;

import android.graphics.Bitmap;

/**
 * The library's renderer callbacks: a listener for a rendered frame, as a bitmap.
 */
public class EglRenderer {
    public interface FrameListener {
        void onFrame(Bitmap bitmap);
    }
}
