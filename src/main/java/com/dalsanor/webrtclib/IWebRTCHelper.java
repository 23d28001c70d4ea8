package com.dalsanor.webrtclib;

/**
 * Callbacks of a WebRTCHelper to its call screen, on the screen's UI thread.
 */
public interface IWebRTCHelper {
    void onAddRemoteStream(String peerId, ProxyRenderer remoteRenderer);

    void onCloseWithId(String peerId);

    void onConnected(String peerId);

    void onDisconnected(String peerId);

    void onConnectFaild(String peerId);

    void onClose();
}
