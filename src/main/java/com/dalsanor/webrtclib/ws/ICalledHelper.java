package com.dalsanor.webrtclib.ws;

/**
 * Callback of a called side: the caller cancelled.
 */
public interface ICalledHelper {
    void onCancel();
}
