package org.webrtc;

/**
 * Stand-in for the WebRTC media engine (native code that cannot run here): a consumer of video
 * frames.
 */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
