/*
 * Every observer and SdpObserver callback here runs on the caller's thread before the call that
 * caused it returns. The WebRTC library reports these later, from its own signaling thread. A
 * caller that counts on the call finishing before its callback fires will see the other order
 * here.
 */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the WebRTC media engine (native code that cannot run here): a peer connection with
 * no media. Offers and answers are SDP written from its own state (session, ICE credentials, one
 * m-line per local track); a remote description is parsed back into remote streams. Setting the
 * first local description gathers one host candidate. ICE counts as connected once both
 * descriptions are set and a candidate carrying the remote ICE user fragment has been added.
 */
public class PeerConnection {
    public enum IceConnectionState {
        NEW, CONNECTED, DISCONNECTED, FAILED, CLOSED
    }

    enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger PORTS = new AtomicInteger(50000);

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final long sessionId = RANDOM.nextLong() >>> 1;
    private final String ufrag = Long.toString(RANDOM.nextLong() >>> 1, 36).substring(0, 4);
    private final String pwd = Long.toString(RANDOM.nextLong() >>> 1, 36);
    private int version;
    private SignalingState signaling = SignalingState.STABLE;
    private SessionDescription local;
    private SessionDescription remote;
    private String remoteUfrag;
    private boolean remoteCandidate;
    private IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void createOffer(SdpObserver sdpObserver) {
        create(sdpObserver, SessionDescription.Type.OFFER);
    }

    public void createAnswer(SdpObserver sdpObserver) {
        create(sdpObserver, SessionDescription.Type.ANSWER);
    }

    private void create(SdpObserver sdpObserver, SessionDescription.Type type) {
        String sdp;
        synchronized (this) {
            boolean can = iceState != IceConnectionState.CLOSED
                    && (type == SessionDescription.Type.OFFER || signaling == SignalingState.HAVE_REMOTE_OFFER);
            sdp = can ? sdp() : null;
        }
        if (sdp == null) {
            sdpObserver.onCreateFailure("cannot create an " + type + " now");
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(type, sdp));
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        boolean first;
        synchronized (this) {
            if (!apply(sdp, true)) {
                sdpObserver.onSetFailure("cannot set a local " + sdp.type + " now");
                return;
            }
            first = local == null;
            local = sdp;
        }
        sdpObserver.onSetSuccess();
        if (first) {
            // This single loopback host candidate, with a port taken from a counter that starts at
            // 50000, is all that is gathered. The WebRTC library gathers candidates from the
            // device's network interfaces and any configured servers, and may report several.
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                    + PORTS.getAndIncrement() + " typ host generation 0 ufrag " + ufrag));
        }
        checkConnected();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        Map<String, MediaStream> added = new LinkedHashMap<>();
        synchronized (this) {
            String fragment = null;
            String kind = null;
            for (String line : sdp.description.split("\r\n")) {
                if (line.startsWith("a=ice-ufrag:")) {
                    fragment = line.substring(12);
                } else if (line.startsWith("m=")) {
                    kind = line.substring(2, line.indexOf(' '));
                } else if (line.startsWith("a=msid:")) {
                    String[] ids = line.substring(7).split(" ");
                    MediaStream stream = added.get(ids[0]);
                    if (stream == null && !remoteStreams.containsKey(ids[0])) {
                        stream = new MediaStream(ids[0]);
                        added.put(ids[0], stream);
                    }
                    if (stream != null && "audio".equals(kind)) stream.addTrack(new AudioTrack(ids[1]));
                    if (stream != null && "video".equals(kind)) stream.addTrack(new VideoTrack(ids[1]));
                }
            }
            if (!sdp.description.startsWith("v=0") || fragment == null || !apply(sdp, false)) {
                sdpObserver.onSetFailure("cannot set this remote " + sdp.type);
                return;
            }
            remote = sdp;
            remoteUfrag = fragment;
            remoteStreams.putAll(added);
        }
        for (MediaStream stream : added.values()) observer.onAddStream(stream);
        sdpObserver.onSetSuccess();
        checkConnected();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (remoteUfrag == null || iceState == IceConnectionState.CLOSED
                    || !candidate.sdp.startsWith("candidate:") || !candidate.sdp.endsWith(" ufrag " + remoteUfrag)) {
                return false;
            }
            remoteCandidate = true;
        }
        checkConnected();
        return true;
    }

    public synchronized void close() {
        iceState = IceConnectionState.CLOSED;
    }

    /**
     * An offer may be set while the other side's offer is not waiting for an answer; an answer
     * only answers the other side's offer.
     */
    private boolean apply(SessionDescription sdp, boolean isLocal) {
        SignalingState offered = isLocal ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState answered = isLocal ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        if (sdp.type == SessionDescription.Type.OFFER && signaling != answered) {
            signaling = offered;
        } else if (sdp.type == SessionDescription.Type.ANSWER && signaling == answered) {
            signaling = SignalingState.STABLE;
        } else {
            return false;
        }
        return true;
    }

    private void checkConnected() {
        synchronized (this) {
            if (iceState != IceConnectionState.NEW || local == null || remote == null || !remoteCandidate) return;
            iceState = IceConnectionState.CONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    private synchronized String sdp() {
        StringBuilder s = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(++version)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=ice-ufrag:").append(ufrag)
                .append("\r\na=ice-pwd:").append(pwd).append("\r\n");
        int mid = 0;
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                s.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:").append(mid++)
                        .append("\r\na=sendrecv\r\na=msid:").append(stream.getId()).append(' ').append(track.id()).append("\r\n");
            }
            for (VideoTrack track : stream.videoTracks) {
                s.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(mid++)
                        .append("\r\na=sendrecv\r\na=msid:").append(stream.getId()).append(' ').append(track.id()).append("\r\n");
            }
        }
        return s.toString();
    }
}
