package com.dalsanor.webrtclib.ws;

/**
 * Callback of a TRTC call in progress: the far side left.
 */
public interface ITRTCCallerHelper {
    void onClose();
}
