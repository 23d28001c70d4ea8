package com.dalsanor.webrtclib;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.dalsanor.webrtclib.ws.ISignalingEventsS;
import com.dalsanor.webrtclib.ws.JsonUtils;
import com.dalsanor.webrtclib.ws.WebSocketClient;

import org.webrtc.AudioTrack;
import org.webrtc.Camera1Capturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The media side of a WebRTC call. It captures camera and microphone into a local stream, keeps
 * one peer connection per far side, and exchanges offers, answers and candidates with them as
 * notices on the signalling socket, whose events it receives once setWebSocket registered it.
 * A far side's video goes to a free renderer of the remote sinks. Callbacks to the screen run on
 * its UI thread.
 */
public class WebRTCHelper implements ISignalingEventsS {
    private static final String TAG = "WebRTCHelper";

    private final Activity activity;
    private final IWebRTCHelper callback;
    private boolean videoEnable;
    private String socketId;
    private WebSocketClient webSocket;
    private PeerConnectionFactory factory;
    private MediaStream localStream;
    AudioTrack localAudioTrack;
    private VideoCapturer videoCapturer;
    private Map<String, VideoSink> remoteSinks;
    /** Far side id -> its connection. */
    final Map<String, Peer> peers = new ConcurrentHashMap<>();

    /** eglBase is the EGL context that the screen's renderers share; capture here needs none. */
    public WebRTCHelper(Activity activity, EglBase eglBase, IWebRTCHelper callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /** The call is with peerId; videoEnable sends the camera besides the microphone. */
    public void initSocket(String peerId, boolean videoEnable) {
        Log.d(TAG, "call with " + peerId);
        this.videoEnable = videoEnable;
    }

    /** This side's id on the signalling socket. */
    public void setSocketId(String socketId) {
        this.socketId = socketId;
    }

    public void setWebSocket(WebSocketClient webSocket) {
        this.webSocket = webSocket;
        webSocket.setEvents(this);
    }

    /** Captures the microphone and, with video, the front camera into localRender. */
    public void createLocalTrack(ProxyRenderer localRender, Map<String, VideoSink> remoteSinks) {
        this.remoteSinks = remoteSinks;
        factory = new PeerConnectionFactory();
        localStream = factory.createLocalMediaStream(socketId);
        localAudioTrack = factory.createAudioTrack("ARDAMSa0");
        localStream.addTrack(localAudioTrack);
        if (videoEnable) {
            videoCapturer = new Camera1Capturer(true);
            VideoTrack localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoCapturer);
            localVideoTrack.addSink(localRender);
            localStream.addTrack(localVideoTrack);
            videoCapturer.startCapture(1280, 720, 30);
        }
    }

    public VideoCapturer getVideoCapturer() {
        return videoCapturer;
    }

    /** Mutes (true) or unmutes the microphone; returns the state set. */
    public boolean toggleMute(boolean mute) {
        localAudioTrack.setEnabled(!mute);
        return mute;
    }

    /** Plays (true) or silences the far side peerId, or every far side when it is null; returns the state set. */
    public boolean toggleRemoteMute(boolean enable, String peerId) {
        for (Peer peer : peers.values()) {
            if (peerId != null && !peerId.equals(peer.id)) continue;
            for (MediaStream stream : peer.remoteStreams) {
                for (AudioTrack track : stream.audioTracks) track.setEnabled(enable);
            }
        }
        return enable;
    }

    public void closePeerConnection(String peerId) {
        Peer peer = peers.remove(peerId);
        if (peer == null) return;
        peer.pc.close();
        synchronized (this) {
            if (peer.renderer != null) peer.renderer.setTarget(null);
            peer.renderer = null;
        }
    }

    /** Hangs up every far side, stops capturing and tells the screen the room is closed. */
    public void exitRoom() {
        synchronized (this) {
            if (factory == null) return;
            factory = null;
        }
        for (String peerId : new ArrayList<>(peers.keySet())) closePeerConnection(peerId);
        if (videoCapturer != null) videoCapturer.stopCapture();
        if (webSocket != null) webSocket.setEvents(null);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onClose();
            }
        });
    }

    @Override
    public void onJoinRoom(List<String> peerIds) {
        for (String peerId : peerIds) {
            if (!peerId.equals(socketId)) onAccept(peerId);
        }
    }

    /** peerId accepted the call (or joined): offer it the local stream. */
    @Override
    public void onAccept(String peerId) {
        Peer peer = peer(peerId);
        peer.pc.createOffer(peer);
    }

    @Override
    public void onLeaveRoom(final String peerId) {
        closePeerConnection(peerId);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onCloseWithId(peerId);
            }
        });
        if (peers.isEmpty()) exitRoom();
    }

    @Override
    public void onReceiveOffer(String peerId, String sdp) {
        Peer peer = peer(peerId);
        peer.pc.setRemoteDescription(peer, new SessionDescription(SessionDescription.Type.OFFER, sdp));
        peer.pc.createAnswer(peer);
    }

    @Override
    public void onReceiverAnswer(String peerId, String sdp) {
        Peer peer = peers.get(peerId);
        if (peer != null) peer.pc.setRemoteDescription(peer, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    @Override
    public void onRemoteIceCandidate(String peerId, IceCandidate candidate) {
        Peer peer = peers.get(peerId);
        if (peer != null && !peer.pc.addIceCandidate(candidate)) Log.w(TAG, "candidate from " + peerId + " refused");
    }

    /** The connection to peerId, made with the local stream when there is none yet. */
    private synchronized Peer peer(String peerId) {
        Peer peer = peers.get(peerId);
        if (peer == null) {
            peer = new Peer(peerId);
            peers.put(peerId, peer);
        }
        return peer;
    }

    private void post(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    /** One far side: its connection, its streams and the renderer its video goes to. */
    class Peer implements PeerConnection.Observer, SdpObserver {
        final String id;
        final PeerConnection pc;
        final List<MediaStream> remoteStreams = new CopyOnWriteArrayList<>();
        ProxyRenderer renderer;
        /** The local description being set, to be sent once it is. */
        private SessionDescription unsent;

        Peer(String id) {
            this.id = id;
            pc = factory.createPeerConnection(this);
            pc.addStream(localStream);
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            JSONObject json = new JSONObject();
            json.put("candidate", candidate.sdp);
            webSocket.sendText(JsonUtils.sendCandidate(socketId, id, json));
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            Log.d(TAG, id + " ice " + newState);
            post(new Runnable() {
                @Override
                public void run() {
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) callback.onConnected(id);
                    if (newState == PeerConnection.IceConnectionState.DISCONNECTED) callback.onDisconnected(id);
                    if (newState == PeerConnection.IceConnectionState.FAILED) callback.onConnectFaild(id);
                }
            });
        }

        @Override
        public void onAddStream(MediaStream stream) {
            remoteStreams.add(stream);
            if (stream.videoTracks.isEmpty()) return;
            final ProxyRenderer free;
            synchronized (WebRTCHelper.this) {
                free = freeRenderer();
                renderer = free;
            }
            stream.videoTracks.get(0).addSink(free);
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onAddRemoteStream(id, free);
                }
            });
        }

        /** A remote sink that no far side uses yet. */
        private ProxyRenderer freeRenderer() {
            for (VideoSink sink : remoteSinks.values()) {
                boolean used = false;
                for (Peer peer : peers.values()) used |= peer.renderer == sink;
                if (!used) return (ProxyRenderer) sink;
            }
            return null;
        }

        /** The offer or answer becomes the local description, then goes to the far side. */
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            unsent = sdp;
            pc.setLocalDescription(this, sdp);
        }

        /** Sent once set, so that the far side's answer cannot come before the offer is in place. */
        @Override
        public void onSetSuccess() {
            SessionDescription sdp = unsent;
            if (sdp == null) return;
            unsent = null;
            JSONObject json = new JSONObject();
            json.put("sdp", sdp.description);
            webSocket.sendText(sdp.type == SessionDescription.Type.OFFER
                    ? JsonUtils.sendOffer(socketId, id, json) : JsonUtils.sendAnswer(socketId, id, json));
        }

        @Override
        public void onCreateFailure(String error) {
            Log.e(TAG, id + ": " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.e(TAG, id + ": " + error);
        }
    }
}
