package com.dalsanor.webrtclib.ws;

/**
 * Callbacks of a WebRTC caller: room created, far side agreed or refused.
 */
public interface ICallertHelper {
    void onCreateRoom();

    void onAccept(String chatMode);

    void onRefuse();

    void disConnected();
}
