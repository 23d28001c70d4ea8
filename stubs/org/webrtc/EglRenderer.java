package org.webrtc;

import android.graphics.Bitmap;

/**
 * Stand-in for the WebRTC media engine (native code that cannot run here): the renderer's frame
 * listener, which gets the next rendered frame as a bitmap (see SurfaceViewRenderer).
 */
public class EglRenderer {
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }
}
