package com.dalsanor.webrtclib;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A video sink that forwards each frame to its current target; with no target frames are dropped.
 */
public class ProxyRenderer implements VideoSink {
    private VideoSink target;

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (target != null) target.onFrame(frame);
    }

    public synchronized void setTarget(VideoSink target) {
        this.target = target;
    }
}
