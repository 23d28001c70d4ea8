package com.dalsanor.webrtclib.ws;

/**
 * General call events of the signalling client.
 */
public interface IWebSocketHelper {
    void onCalled(String sendName);

    void onJoinInvite(String sendName);

    void onRefuse();

    void onSendMessageFaild(String message);

    void onHandup();
}
