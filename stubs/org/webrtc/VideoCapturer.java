package org.webrtc;

/**
 * Stand-in for the WebRTC media engine (native code that cannot run here): a source of video
 * frames, which it hands to the sink given at initialisation while capturing.
 */
public interface VideoCapturer {
    void initialize(VideoSink frames);

    void startCapture(int width, int height, int framerate);

    void stopCapture();
}
