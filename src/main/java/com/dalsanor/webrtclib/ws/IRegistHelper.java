package com.dalsanor.webrtclib.ws;

/**
 * Registration and incoming-invite callbacks of the signalling client.
 */
public interface IRegistHelper {
    void onRegisterSuccess(String userAccount, String success);

    void onInvite(String senderId, String receiverId, String roomName);

    void onReConnect();
}
