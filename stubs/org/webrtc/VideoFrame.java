package org.webrtc;

/**
 * Stand-in for the WebRTC media engine (native code that cannot run here): a video frame. There
 * is no media here, so a frame is one plain colour of a given size.
 */
public class VideoFrame {
    public final int width;
    public final int height;
    public final int color;

    public VideoFrame(int width, int height, int color) {
        this.width = width;
        this.height = height;
        this.color = color;
    }
}
