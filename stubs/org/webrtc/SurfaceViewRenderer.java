package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WebRTC media engine (native code that cannot run here): the view that renders
 * a video track. It draws nothing; once initialised it takes frames, and each frame listener gets
 * the next frame once, as a bitmap scaled by its factor.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private final List<EglRenderer.FrameListener> listeners = new ArrayList<>();
    private final List<Float> scales = new ArrayList<>();
    private boolean initialized;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public synchronized void init(EglBase.Context sharedContext) {
        initialized = true;
    }

    public synchronized void release() {
        initialized = false;
        listeners.clear();
        scales.clear();
    }

    public synchronized void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        listeners.add(listener);
        scales.add(scale);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        List<EglRenderer.FrameListener> due;
        List<Float> dueScales;
        synchronized (this) {
            if (!initialized || listeners.isEmpty()) return;
            due = new ArrayList<>(listeners);
            dueScales = new ArrayList<>(scales);
            listeners.clear();
            scales.clear();
        }
        for (int i = 0; i < due.size(); i++) {
            float scale = dueScales.get(i);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(frame.width * scale)),
                    Math.max(1, Math.round(frame.height * scale)), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(frame.color);
            due.get(i).onFrame(bitmap);
        }
    }
}
