/*
 * Drives WebSocketClient directly against a RunningServer started for each test, without the
 * Android service layer. client() connects, waits for the open callback, registers the user and
 * waits until the server has them online; the helpers it installs put every callback into one
 * blocking queue shared by all clients. next() reads that queue in order, skipping registration
 * answers, so each test can assert the callbacks one after another. One test stops and replaces
 * the server to check the client's retries.
 */
package com.dalsanor.webrtclib.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;


import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.ReplacementServer;
import server.RunningServer;

@RunWith(RobolectricTestRunner.class)
public class WebSocketClientTest {
    private RunningServer running;
    private ReplacementServer server;
    private String url;
    /** Every callback the clients receive, as "who:callback:args". */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws Exception {
        // A fresh server per test, so no users stay registered from one test to the next.
        running = RunningServer.start();
        server = running.server;
        // The ws URL is read once and shared by every client built in the test.
        url = running.ws();
    }

    @After
    public void stopServer() throws Exception {
        running.stop();
    }

    /** A client made as SDK_WebApp makes it, registered under userId once connected. */
    private WebSocketClient client(final String userId, String type) throws Exception {
        // Made with the same arguments SDK_WebApp uses, as the doc comment above says.
        final WebSocketClient client = new WebSocketClient(url, "videoSignaling", RuntimeEnvironment.getApplication());
        // Counted down from the listener's open callback, so the method can block until the socket
        // is up.
        final CountDownLatch connected = new CountDownLatch(1);
        // The type set here ("TRTC" or "WEBRTC") goes straight into the client's field before it
        // connects.
        client.strType = type;
        client.setWebSocketListener((websocket, headers) -> connected.countDown());
        client.setiRegistHelper(new IRegistHelper() {
            @Override
            public void onRegisterSuccess(String userAccount, String success) {
                events.add(userId + ":register:" + userAccount + "," + success);
            }

            @Override
            public void onInvite(String senderId, String receiverId, String roomName) {
                events.add(userId + ":invite:" + senderId + "," + receiverId + "," + roomName);
            }

            @Override
            public void onReConnect() {
            }
        });
        client.connect();
        // Gives up after 5 s and fails the test if the connection never opened.
        assertTrue(connected.await(5, TimeUnit.SECONDS));
        // Registration is sent only after the open callback, so it goes out on a live connection.
        client.sendText(JsonUtils.register(userId, "org1"));
        // Waits up to 5 s (250 rounds of 20 ms) but asserts nothing; registersOnTheServer checks
        // online state itself.
        for (int i = 0; i < 250 && !server.isOnline(userId); i++) Thread.sleep(20);
        return client;
    }

    /** The next callback; a registration is answered again when the client replays it, so those are passed over. */
    private String next() throws InterruptedException {
        String e;
        do {
            // Each poll waits up to 5 s, and a null result ends the loop.
            e = events.poll(5, TimeUnit.SECONDS);
        } while (e != null && e.contains(":register:"));
        // A timeout becomes the string "timeout", so assertEquals shows a readable mismatch
        // instead of a null.
        return e == null ? "timeout" : e;
    }

    @Test
    public void registersOnTheServer() throws Exception {
        WebSocketClient client = client("u1001", "TRTC");
        // Read with poll rather than next(), because next() would skip the registration answer
        // this test wants: account u1001 and "true".
        assertEquals("u1001:register:u1001,true", events.poll(5, TimeUnit.SECONDS));
        assertTrue(server.isOnline("u1001"));
        client.disconnect();
    }

    /** The server goes away and comes back: the client retries until it is back, and no more once the app disconnects it. */
    @Test
    public void reconnectsUntilTheAppDisconnects() throws Exception {
        // Registered and online on the first server before it is stopped.
        WebSocketClient client = client("u1002", "TRTC");
        // Stops the server under the connected client.
        running.stop();
        Thread.sleep(4000); // the first retry, 3 s on, finds no server
        // The replacement listens on the same port, so the client's retries reach it without
        // changing the URL.
        ReplacementServer back = new ReplacementServer(running.port);
        back.start();
        try {
            // Up to 8 s (400 rounds of 20 ms) for a retry to reconnect and register again.
            for (int i = 0; i < 400 && !back.isOnline("u1002"); i++) Thread.sleep(20);
            assertTrue(back.isOnline("u1002"));
            // dropped again, and disconnected by the app before the retry is due
            for (WebSocket c : back.getConnections()) c.close();
            // Waits up to 5 s for the client to notice the drop, before any retry is due.
            for (int i = 0; i < 250 && client.getConnectStatus() != WebSocketClient.ConnectStatus.CONNECT_DISCONNECT; i++) Thread.sleep(20);
            client.disconnect();
            // Longer than the 3 s retry delay, so a retry that was still scheduled would have
            // reconnected by now.
            Thread.sleep(4000);
            // Not online again, so the app's disconnect stopped the retries.
            assertFalse(back.isOnline("u1002"));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails; 1000 is the
            // timeout passed to stop.
            back.stop(1000);
        }
    }

    /**
     * Each callback is recorded with the given name; onAccept records whatever argument it
     * receives.
     */
    private ICallertHelper caller(final String who) {
        return new ICallertHelper() {
            @Override
            public void onCreateRoom() {
                events.add(who + ":create");
            }

            @Override
            public void onAccept(String chatMode) {
                events.add(who + ":accept:" + chatMode);
            }

            @Override
            public void onRefuse() {
                events.add(who + ":refuse");
            }

            @Override
            public void disConnected() {
            }
        };
    }

    @Test
    public void invitationIsRelayedAndAnswered() throws Exception {
        WebSocketClient alice = client("alice", "WEBRTC");
        WebSocketClient bob = client("bob", "WEBRTC");
        // Only alice gets a caller helper, so create, accept and refuse events can only come from
        // her.
        alice.setiCallerHelper(caller("alice"));

        // Room 4711 is created first; the invite below uses the same room.
        alice.sendText(JsonUtils.sendCreateRoom("alice", "4711"));
        assertEquals("alice:create", next());
        // Its invite reaches bob's register helper as sender alice, receiver bob and room 4711.
        alice.sendText(JsonUtils.sendInvaite("WEBRTC", "alice", "bob", "4711", "R1", "L1", Collections.singletonList("alice")));
        assertEquals("bob:invite:alice,bob,4711", next());
        // bob joins alice's room, and alice's helper records bob as the argument.
        bob.sendText(JsonUtils.sendJoinRoom("bob", "4711", "alice", true));
        assertEquals("alice:accept:bob", next());

        // an invite to someone who is not registered comes back as a refusal
        alice.sendText(JsonUtils.sendInvaite("WEBRTC", "alice", "carol", "4712", "R1", "L1", Collections.singletonList("alice")));
        // carol never connected, so the server answers alice with a refusal.
        assertEquals("alice:refuse", next());
        alice.disconnect();
        bob.disconnect();
    }
}
