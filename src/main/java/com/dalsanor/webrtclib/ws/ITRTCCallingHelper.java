package com.dalsanor.webrtclib.ws;

/**
 * Callbacks of a TRTC caller while it rings.
 */
public interface ITRTCCallingHelper {
    void onCreateRoom();

    void onAccept(String peerId);

    void onRefuse();

    void onClose();
}
