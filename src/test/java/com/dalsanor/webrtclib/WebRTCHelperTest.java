/*
 * Runs two or three call sides against a signalling server started for each test. Each side wires
 * a WebSocketClient, a TRTCVideoViewLayout and a WebRTCHelper in its constructor's order, and
 * records the helper's callbacks as strings such as "stream:bob". Tests start a call by firing
 * onAccept on the caller's socket events, then wait for those strings with await, which idles the
 * Robolectric main looper between polls so work posted there runs. The checks cover which view
 * fills each layout, mute and camera switching, and how leave and exitRoom close peers and the
 * room.
 */
package com.dalsanor.webrtclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.dalsanor.webrtclib.ws.JsonUtils;
import com.dalsanor.webrtclib.ws.WebSocketClient;
import com.zenterex.yipeitong.webrtcVideo.TRTCVideoViewLayout;
import com.zenterex.yipeitong.webrtcVideo.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.VideoSink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.RunningServer;

@RunWith(RobolectricTestRunner.class)
public class WebRTCHelperTest {
    private RunningServer running;
    private Activity activity;
    /**
     * Filled by Side's constructor as its last step, so stop() tears down only sides that finished
     * setting up.
     */
    private final List<Side> sides = new ArrayList<>();

    /** One side of a call, set up as the call fragments set it up. */
    private class Side implements IWebRTCHelper {
        final String id;
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Keyed by the far side's id, from onAddRemoteStream; the first test checks each of these
         * is one of the sinks handed to createLocalTrack.
         */
        final Map<String, ProxyRenderer> renderers = new HashMap<>();
        /**
         * Three sinks under the keys "0", "1" and "2", as many as the layout has far-side views
         * (four views less this side's own).
         */
        final Map<String, VideoSink> remoteSinks = new HashMap<>();
        /**
         * Built with activity, which start() sets before any Side is created.
         */
        final TRTCVideoViewLayout layout = new TRTCVideoViewLayout(activity, null);
        final VideoView local;
        final WebSocketClient webSocket;
        final WebRTCHelper helper;

        Side(String id, String peerId) throws Exception {
            this.id = id;
            webSocket = new WebSocketClient(running.ws(), "videoSignaling", RuntimeEnvironment.getApplication());
            webSocket.strType = "WEBRTC";
            final CountDownLatch connected = new CountDownLatch(1);
            webSocket.setWebSocketListener((websocket, headers) -> connected.countDown());
            webSocket.connect();
            // Registration is sent only after the socket reports connected; the 5 s timeout fails
            // the test instead of hanging it.
            assertTrue(connected.await(5, TimeUnit.SECONDS));
            webSocket.sendText(JsonUtils.register(id, "org1"));
            // Polls up to 250 times 20 ms, about 5 s, until the server lists id as online; the
            // loop ends quietly either way, so a late registration shows up later as a failed
            // await.
            for (int i = 0; i < 250 && !running.server.isOnline(id); i++) Thread.sleep(20);

            ProxyRenderer localRender = new ProxyRenderer();
            for (int i = 0; i < 3; i++) remoteSinks.put(String.valueOf(i), new ProxyRenderer());
            // Must come before initView, which copies this id into view 0.
            layout.setUserId(id);
            layout.initView(activity, EglBase.create());
            // Index 0 is this side's own view as initView creates it; localRender draws into it.
            local = layout.getCloudVideoViewByIndex(0);
            localRender.setTarget(local);
            helper = new WebRTCHelper(activity, EglBase.create(), this);
            helper.initSocket(peerId, true);
            helper.setSocketId(id);
            helper.setWebSocket(webSocket);
            // The last helper step, after the peer id, own id and socket are set.
            helper.createLocalTrack(localRender, remoteSinks);
            sides.add(this);
        }

        @Override
        public void onAddRemoteStream(String peerId, ProxyRenderer remoteRenderer) {
            renderers.put(peerId, remoteRenderer);
            // onMemberEnter moves the far side's view to child 0 of the layout; it returns null
            // only when all three far-side views are taken.
            remoteRenderer.setTarget(layout.onMemberEnter(peerId));
            events.add("stream:" + peerId);
        }

        @Override
        public void onCloseWithId(String peerId) {
            layout.onMemberLeave(peerId);
            events.add("left:" + peerId);
        }

        @Override
        public void onConnected(String peerId) {
            events.add("connected:" + peerId);
        }

        @Override
        public void onDisconnected(String peerId) {
            events.add("disconnected:" + peerId);
        }

        @Override
        public void onConnectFaild(String peerId) {
            events.add("failed:" + peerId);
        }

        @Override
        public void onClose() {
            events.add("close");
        }

        /** Waits, running the UI thread, until this side has seen the event. */
        void await(String event) throws InterruptedException {
            // Up to 750 rounds of 20 ms, about 15 s.
            for (int i = 0; i < 750 && !events.contains(event); i++) {
                // Callbacks and view changes posted to the main looper run only when the test
                // idles it.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue(id + " " + events, events.contains(event));
        }
    }

    @Before
    public void start() throws Exception {
        running = RunningServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        for (Side side : sides) {
            side.helper.exitRoom();
            side.webSocket.disconnect();
        }
        running.stop();
    }

    /** The caller's screen starts the call once the callee agreed, as CallerFragment does. */
    private void call(Side caller, Side callee) throws InterruptedException {
        // Fires the caller's accept handler directly, as if the callee's agreement had arrived,
        // which starts the call.
        caller.webSocket.events.onAccept(callee.id);
        caller.await("connected:" + callee.id);
        callee.await("connected:" + caller.id);
    }

    @Test
    public void offerAnswerAndCandidatesCrossAndEachSideShowsTheOther() throws Exception {
        Side alice = new Side("alice", "bob");
        Side bob = new Side("bob", "alice");
        call(alice, bob);
        alice.await("stream:bob");
        bob.await("stream:alice");
        for (Side side : new Side[]{alice, bob}) {
            String peer = side == alice ? "bob" : "alice";
            ProxyRenderer renderer = side.renderers.get(peer);
            assertTrue(side.remoteSinks.containsValue(renderer));
            // Child 0 fills the layout; onMemberEnter moved the peer's view there, so it is not
            // this side's own view.
            VideoView shown = (VideoView) side.layout.getChildAt(0);
            assertEquals(peer, shown.getUserId());
            assertNotSame(side.local, shown);
        }
    }

    @Test
    public void togglesMuteAndSwitchesCamera() throws Exception {
        Side alice = new Side("alice", "bob");
        Side bob = new Side("bob", "alice");
        call(alice, bob);
        alice.await("stream:bob");

        assertTrue(alice.helper.toggleMute(true));
        assertFalse(alice.helper.localAudioTrack.enabled());
        assertFalse(alice.helper.toggleMute(false));
        assertTrue(alice.helper.localAudioTrack.enabled());
        // With false and null, the helper returns false and the first audio track of bob's first
        // remote stream ends up disabled.
        assertFalse(alice.helper.toggleRemoteMute(false, null));
        assertFalse(alice.helper.peers.get("bob").remoteStreams.get(0).audioTracks.get(0).enabled());

        // Reads pixel (0,0) of a frame drawn into the local view; after switchCamera the colour
        // must differ, so the two cameras must give different frames.
        int before = nextLocalFrameColor(alice);
        ((CameraVideoCapturer) alice.helper.getVideoCapturer()).switchCamera(null);
        // Gives the switch time to take effect before the next frame is read.
        Thread.sleep(100);
        assertNotEquals(before, nextLocalFrameColor(alice));
    }

    private int nextLocalFrameColor(Side side) throws InterruptedException {
        final BlockingQueue<Integer> colors = new LinkedBlockingQueue<>();
        // The listener gets a bitmap at a tenth of the frame's scale and keeps only its top left
        // pixel.
        side.local.addFrameListener(bitmap -> colors.add(bitmap.getPixel(0, 0)), 0.1f);
        Integer color = colors.poll(5, TimeUnit.SECONDS);
        assertTrue("no frame from the camera", color != null);
        return color;
    }

    @Test
    public void leaveClosesThePeerAndExitClosesTheRoom() throws Exception {
        Side alice = new Side("alice", "bob");
        Side bob = new Side("bob", "alice");
        call(alice, bob);
        alice.await("stream:bob");
        // boolVideoStatus is static, so the value set here holds for every side and for later
        // tests in the same process.
        WebSocketClient.boolVideoStatus = true;

        // bob hangs up as the call screens do: leave to the far side, then exitRoom
        bob.webSocket.sendText(JsonUtils.sendLeave("WEBRTC", "bob", "alice", "4711", "L1", "R1"));
        // bob's own exit right after the leave must still raise close on bob and empty its peers.
        bob.helper.exitRoom();
        bob.await("close");
        assertTrue(bob.helper.peers.isEmpty());
        alice.await("left:bob");
        alice.await("close");
        assertTrue(alice.helper.peers.isEmpty());
        // onMemberLeave moved bob's view to the end, so alice's own view is back in child 0.
        assertSame(alice.local, alice.layout.getChildAt(0));

        // the screen's own exit after that closes nothing twice
        alice.helper.exitRoom();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // A second exitRoom after the room closed must not raise onClose again; the looper is
        // idled first so a posted second close would be counted.
        assertEquals(1, alice.events.stream().filter("close"::equals).count());
    }

    @Test
    public void aLeaveKeepsTheRoomWhileOthersRemain() throws Exception {
        Side alice = new Side("alice", "bob");
        Side bob = new Side("bob", "alice");
        Side carol = new Side("carol", "alice");
        call(alice, bob);
        call(alice, carol);
        alice.await("stream:bob");
        alice.await("stream:carol");
        // Each far side gets its own renderer.
        assertNotSame(alice.renderers.get("bob"), alice.renderers.get("carol"));
        WebSocketClient.boolVideoStatus = true;

        carol.webSocket.sendText(JsonUtils.sendLeave("WEBRTC", "carol", "alice", "4711", "L1", "R1"));
        alice.await("left:carol");
        // Waits and idles so that a close, had one been raised, would be counted before checking
        // it is absent.
        Thread.sleep(100);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alice.events.contains("close"));
        // Only carol's peer is gone; bob's stays.
        assertEquals(1, alice.helper.peers.size());
    }
}
