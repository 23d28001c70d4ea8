package com.dalsanor.webrtclib.ws;

import org.webrtc.IceCandidate;

import java.util.List;

/**
 * Signalling events that drive the media side (offer, answer, candidates, peers joining and
 * leaving).
 */
public interface ISignalingEventsS {
    void onJoinRoom(List<String> peers);

    void onAccept(String peerId);

    void onLeaveRoom(String peerId);

    void onReceiveOffer(String peerId, String sdp);

    void onReceiverAnswer(String peerId, String sdp);

    void onRemoteIceCandidate(String peerId, IceCandidate candidate);
}
