package org.webrtc;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the WebRTC media engine's camera capturer (a device that cannot be had here): while
 * capturing it hands on frames of the asked size and rate, plain indigo from the front camera and
 * plain green from the back one.
 */
public class Camera1Capturer implements CameraVideoCapturer {
    static final int FRONT = 0xFF3F51B5;
    static final int BACK = 0xFF4CAF50;

    private volatile boolean front;
    private VideoSink frames;
    private Timer timer;

    public Camera1Capturer(boolean frontFacing) {
        front = frontFacing;
    }

    @Override
    public void initialize(VideoSink frames) {
        this.frames = frames;
    }

    @Override
    public synchronized void startCapture(final int width, final int height, int framerate) {
        stopCapture();
        timer = new Timer("camera", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                frames.onFrame(new VideoFrame(width, height, front ? FRONT : BACK));
            }
        }, 0, 1000 / framerate);
    }

    @Override
    public synchronized void stopCapture() {
        if (timer != null) timer.cancel();
        timer = null;
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        front = !front;
        if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(front);
    }
}
