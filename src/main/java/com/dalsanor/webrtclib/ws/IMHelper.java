package com.dalsanor.webrtclib.ws;

/**
 * Chat messages received during a call.
 */
public interface IMHelper {
    void onMessageArrived(String sender, String text);

    void onImageMessageArrived(String sender, String text);

    void onCustomMessageArrived(String sender, String cmd);
}
