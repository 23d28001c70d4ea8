package org.webrtc;

/**
 * Stand-in for the WebRTC media engine (native code that cannot run here): makes peer
 * connections, local streams and tracks. A video track takes its frames from the capturer given.
 */
public class PeerConnectionFactory {
    public PeerConnection createPeerConnection(PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack(id);
    }

    public VideoTrack createVideoTrack(String id, VideoCapturer capturer) {
        VideoTrack track = new VideoTrack(id);
        capturer.initialize(track.source);
        return track;
    }
}
