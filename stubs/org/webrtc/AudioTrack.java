package org.webrtc;

/**
 * Stand-in for the WebRTC media engine (native code that cannot run here): an audio track. A
 * disabled one is silent.
 */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
