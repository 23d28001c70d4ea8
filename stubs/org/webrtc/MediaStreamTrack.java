package org.webrtc;

/**
 * Stand-in for the WebRTC media engine (native code that cannot run here): a track of a media
 * stream, which can be enabled and disabled.
 */
public class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
