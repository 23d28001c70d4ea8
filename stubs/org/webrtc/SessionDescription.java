package org.webrtc;

/**
 * Stand-in for the WebRTC media engine (native code that cannot run here): an offer or an answer
 * in SDP.
 */
public class SessionDescription {
    public enum Type {
        OFFER, ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
