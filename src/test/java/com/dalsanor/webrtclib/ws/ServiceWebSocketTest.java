/*
 * Tests ServiceWebSocket as an app page would use it, bound under Robolectric to a
 * WebSocketService that talks to a RunningServer started for each test, with a Peer playing the
 * remote user. The page's overridden error callbacks and its helpers write into two shared lists:
 * events as readable strings and errors as the ErrorResponse objects. serviceOn must run before
 * page(), because page() creates the service after the page object exists. Each wait goes through
 * until(), which pumps the main looper and sleeps between checks.
 */
package com.dalsanor.webrtclib.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.Config;
import com.dordazo.websocket.ErrorResponse;
import com.dordazo.websocket.ResponseDelivery;
import com.dordazo.websocket.WebSocketService;
import com.zenterex.yipeitong.webrtcVideo.AppResponseDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import server.Peer;
import server.RunningServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceWebSocketTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced before each test, so every test starts with a fresh server and no registered users.
     */
    private RunningServer running;
    /**
     * Set by serviceOn; tearDown destroys it only while it is still non-null, because a test that
     * destroys it itself also clears it.
     */
    private ServiceController<WebSocketService> service;
    /** What reached the page and its helpers, in order. */
    private final List<String> events = new ArrayList<>();
    /**
     * Filled only by the page's onSendMessageError override; the tests assert its size, order and
     * error codes.
     */
    private final List<ErrorResponse> errors = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        running = RunningServer.start();
    }

    @After
    public void stop() throws Exception {
        // Guarded because signallingReachesTheHelpers destroys the service itself and sets this to
        // null, so it is not destroyed twice.
        if (service != null) service.destroy();
        running.stop();
    }

    /** Plays Android's part: the service on url is handed to whoever binds it, and made (see page()) once bound. */
    private void serviceOn(String url) {
        // A static setting, so each call replaces the URL for the service built next; the second
        // part of failuresComeBackAsErrorResponses uses this to point at a closed port.
        Config.URL_WEB_APP = url;
        service = Robolectric.buildService(WebSocketService.class);
        // Any bindService for this component now gets the binder returned by onBind(null), so the
        // page receives it without Android's real binding.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WebSocketService.class), service.get().onBind(null));
    }

    /** Runs the main thread, where the page's events arrive, until the condition holds (5 s at most). */
    private void until(Callable<Boolean> condition) throws Exception {
        // 250 rounds of 20 ms give the 5 s limit; idling runs the main-thread tasks queued so far,
        // and the sleep gives the socket threads time to queue more.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so running out of rounds fails the test instead of
        // returning quietly.
        assertTrue(condition.call());
    }

    /**
     * Shorthand for waiting until the exact event string, for example "accept:bob", has been
     * recorded.
     */
    private void until(final String event) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains(event);
            }
        });
    }

    /**
     * The anonymous subclass records connect errors as "connectError" and keeps send errors as
     * objects; the enter listener records "enter:from,to".
     */
    private ServiceWebSocket page() {
        ServiceWebSocket page = new ServiceWebSocket(app) {
            @Override
            public void onSendMessageError(ErrorResponse error) {
                errors.add(error);
            }

            @Override
            public void onConnectError(Throwable error) {
                events.add("connectError");
            }
        };
        page.setOnEnterVideo(new ServiceWebSocket.onEnterVideo() {
            public void selfDefEnterVideo(String fromName, String toName) {
                events.add("enter:" + fromName + "," + toName);
            }
        });
        // The service is created only after the page is built and has asked to bind, matching the
        // order described on serviceOn.
        service.create();
        return page;
    }

    @Test
    public void signallingReachesTheHelpers() throws Exception {
        // Points the service at the test server before the page is made.
        serviceOn(running.ws());
        final ServiceWebSocket alice = page();
        // Only the callbacks the test checks add events; the others are left empty.
        alice.setiRegistHelper(new IRegistHelper() {
            public void onRegisterSuccess(String userAccount, String success) {
            }

            public void onInvite(String senderId, String receiverId, String roomName) {
                events.add("invite:" + senderId + "," + receiverId + "," + roomName);
            }

            public void onReConnect() {
            }
        });
        alice.setiCallertHelper(new ICallertHelper() {
            public void onCreateRoom() {
            }

            public void onAccept(String peerId) {
                events.add("accept:" + peerId);
            }

            public void onRefuse() {
                events.add("refuse");
            }

            public void disConnected() {
            }
        });
        alice.setiCalledHelper(new ICalledHelper() {
            public void onCancel() {
                events.add("cancel");
            }
        });
        alice.setImHelper(new IMHelper() {
            public void onMessageArrived(String sender, String text) {
                events.add("text:" + sender + "," + text);
            }

            public void onImageMessageArrived(String sender, String text) {
            }

            public void onCustomMessageArrived(String sender, String cmd) {
            }
        });
        // sent at once: it waits for the binding and the connection
        alice.sendText(JsonUtils.register("alice", "org1"));
        // alice counts as online only once her queued registration has gone out over the
        // connection.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return running.server.isOnline("alice");
            }
        });

        // bob is a raw socket peer, so the test writes his frames itself.
        Peer bob = Peer.connect(running.ws());
        bob.send(JsonUtils.register("bob", "org1"));
        // Reads bob's answer to his own registration, so it does not stay queued ahead of later
        // frames.
        bob.next();
        // The room name 4711 comes back as the third part of the expected "invite:bob,alice,4711".
        bob.send(JsonUtils.sendInvaite("WEBRTC", "bob", "alice", "4711", "R1", "L1", Collections.singletonList("bob")));
        until("invite:bob,alice,4711");
        // bob joins room 4711 addressed to alice, which reaches the caller helper as "accept:bob".
        bob.send(JsonUtils.sendJoinRoom("bob", "4711", "alice", true));
        until("accept:bob");
        bob.send(JsonUtils.sendCancle("WEBRTC", "bob", "alice", "L1"));
        until("cancel");
        // Not awaited separately: by the time "cancel" has arrived, one of the frames before it
        // must already have fired the enter listener with bob as sender.
        assertTrue(events.contains("enter:bob,alice"));
        // a leave, as its own type and as a notice, reaches a page with no enter or end listener
        alice.setOnEnterVideo(null);
        // After the listener is cleared above, the leave frame and the leave notice must not stop
        // later frames from being handled.
        bob.send(JsonUtils.sendLeave("WEBRTC", "bob", "alice", "4711", "L1", "R1"));
        bob.send("{\"type\":\"notice\",\"headers\":{\"sendName\":\"bob\",\"receiverName\":\"alice\"},\"data\":{\"message\":\"leave\"}}");
        // bob's frames arrive in order, so waiting for this text means both leave frames were
        // processed before it.
        bob.send(JsonUtils.sendIMMsg("bob", "alice", "你好"));
        until("text:bob,你好");

        alice.close();
        // Closing the page unbinds its connection, and Robolectric records exactly one unbind.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // Android ends a bound service when its last page unbinds
        service.destroy();
        // Cleared so tearDown does not destroy it a second time.
        service = null;
        // alice going offline shows that destroying the service closed its socket to the server.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !running.server.isOnline("alice");
            }
        });
        // The whole exchange, including both leave frames, produced no send error.
        assertTrue(errors.isEmpty());
        bob.close();
    }

    @Test
    public void failuresComeBackAsErrorResponses() throws Exception {
        // a frame whose handling fails to parse: code 11 with the text
        serviceOn(running.ws());
        // First scenario: a working server, and a frame alice cannot handle.
        ServiceWebSocket alice = page();
        alice.sendText(JsonUtils.register("alice", "org1"));
        // bob never registers; he is only used to deliver the bad frame to alice.
        Peer bob = Peer.connect(running.ws());
        until(new Callable<Boolean>() {
            public Boolean call() {
                return running.server.isOnline("alice");
            }
        });
        // The outer frame is valid JSON, but msgBody holds "{oops", which is not, so the failure
        // happens while handling the body.
        String bad = "{\"type\":\"MsgType\",\"headers\":{\"sendName\":\"bob\",\"receiverName\":\"alice\"},\"data\":{\"msgBody\":\"{oops\"}}";
        bob.send(bad);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return errors.size() == 1;
            }
        });
        // The error carries code 11, the whole frame as its response text, and the description
        // asserted below.
        assertEquals(11, errors.get(0).getErrorCode());
        assertEquals(bad, errors.get(0).getResponseText());
        assertEquals("数据格式异常", errors.get(0).getDescription());
        bob.close();
        alice.close();
        // Ends the first service before the second scenario builds a new one for another URL.
        service.destroy();

        // no server: the texts waiting for the connection come back as code 1, then the connect error
        int closed;
        // Port 0 picks a free port, and try-with-resources closes the socket at once, so nothing
        // listens there and the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        serviceOn("ws://127.0.0.1:" + closed + "/");
        alice = page();
        // Sent before any connection exists, so it waits and then comes back as an error when
        // connecting fails.
        alice.sendText("{\"type\":\"ping\"}");
        until("connectError");
        // Two errors in all: index 0 is the code 11 from the first scenario, index 1 is this one.
        assertEquals(2, errors.size());
        assertEquals(1, errors.get(1).getErrorCode());
        // The request text is the waiting ping, unchanged.
        assertEquals("{\"type\":\"ping\"}", errors.get(1).getRequestText());
        assertEquals("网络错误", errors.get(1).getDescription());

        // the other network codes read the same
        for (int code = 2; code <= 3; code++) {
            ErrorResponse error = new ErrorResponse();
            error.setErrorCode(code);
            new AppResponseDispatcher().onSendMessageError(error, new ResponseDelivery());
            assertEquals("网络错误", error.getDescription());
        }
    }
}
