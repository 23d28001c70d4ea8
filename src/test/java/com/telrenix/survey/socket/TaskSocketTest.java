/*
 * Tests GWebSocketModule against a RunningServer that is started fresh for each test. The module
 * is built on a JsSide context whose JS events land in a queue, and each test opens it with
 * initAddress and a token. Helpers find the server's open connection for a token by scanning its
 * token map, wait for a replacement connection after a drop, and push a message through the
 * server's HTTP endpoint so it reaches JS as a "socket_event:" entry. The last two tests drive
 * GForegroundService by moving Robolectric's main looper a minute ahead, which triggers heartbeats
 * and reconnects. tearDown closes the socket before it stops the server.
 */
package com.telrenix.survey.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;

import com.alibaba.fastjson.JSON;
import com.telrenix.survey.JsSide;
import com.telrenix.survey.notification.GuNotificationChannel;
import com.telrenix.survey.service.GForegroundService;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import server.RunningServer;

/** The task socket against the replacement task push server, driven as JS and the app drive it. */
@RunWith(RobolectricTestRunner.class)
public class TaskSocketTest {
    private RunningServer running;
    /**
     * Events the JS side receives, in arrival order; tests poll it with a timeout because delivery
     * comes from the socket's own thread.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private GWebSocketModule socket;

    @Before
    public void setUp() throws Exception {
        running = RunningServer.start();
        socket = new GWebSocketModule(JsSide.context(events));
    }

    @After
    public void tearDown() throws Exception {
        // Code 4000 is the close code that, per the third test, stops the client from reconnecting
        // by itself, so no retry is left aimed at the stopped server.
        socket.close(4000, "测试结束");
        running.stop();
    }

    private String address() {
        // The path is appended to ws() with no separator added.
        return running.ws() + "socket";
    }

    /** The open server-side connection of token, or null. */
    private WebSocket conn(String token) {
        // A connection the server still maps to the token but that has closed is skipped, so a
        // stale entry never counts as connected.
        for (Map.Entry<WebSocket, String> e : running.server.tasks.tokens.entrySet()) {
            if (e.getValue().equals(token) && e.getKey().isOpen()) return e.getKey();
        }
        return null;
    }

    /** Waits for an open connection of token other than old. */
    private WebSocket awaitConn(String token, WebSocket old) throws InterruptedException {
        WebSocket c = null;
        // Polls up to 250 times at 20 ms, about 5 seconds, until a connection for the token exists
        // and is not old; passing null as old accepts the first one found.
        for (int i = 0; i < 250 && ((c = conn(token)) == null || c == old); i++) Thread.sleep(20);
        // On timeout c may still be old, and then null is returned just as when nothing was found.
        return c == old ? null : c;
    }

    /** Pushes message to token as the task system does; answers the HTTP status. */
    private int push(String token, String message) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(running.http() + "/push?token=" + token).openConnection();
        // With output enabled, HttpURLConnection sends a POST; the token goes unencoded in the
        // query string.
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(message.getBytes(StandardCharsets.UTF_8));
        }
        return http.getResponseCode();
    }

    @Test
    public void pushedMessagesReachJsUntilTheSocketIsClosed() throws Exception {
        socket.initAddress(address(), "t1");
        WebSocket first = awaitConn("t1", null);
        assertEquals(200, push("t1", "{\"event\":2,\"context\":\"新任务\"}"));
        assertEquals("socket_event:{\"event\":2,\"context\":\"新任务\"}", events.poll(5, TimeUnit.SECONDS));
        // t9 was never registered, so the server answers 404 and nothing reaches JS.
        assertEquals(404, push("t9", "x"));

        socket.close(1000, "退出");
        // Waits for the server side to close, then another 500 ms so that any reconnect would have
        // time to appear before the assertion that none did.
        for (int i = 0; i < 250 && first.isOpen(); i++) Thread.sleep(20);
        Thread.sleep(500);
        assertNull(conn("t1"));
    }

    @Test
    public void aDroppedSocketReconnectsUnlessLoggedOut() throws Exception {
        socket.initAddress(address(), "t2");
        WebSocket first = awaitConn("t2", null);
        // A server-side close with 1001, unlike 4000, leaves the client free to reconnect;
        // awaitConn then insists on a connection other than first.
        first.close(1001, "服务重启");
        WebSocket second = awaitConn("t2", first);
        assertEquals(200, push("t2", "again"));
        assertEquals("socket_event:again", events.poll(5, TimeUnit.SECONDS));

        // After logout the same kind of drop must bring no new connection; one second is given for
        // any reconnect to show up.
        socket.logout();
        second.close(1001, "服务重启");
        Thread.sleep(1000);
        assertNull(conn("t2"));
    }

    @Test
    public void foregroundServiceBeatsOnTheOpenSocketAndReconnectsAClosedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GuNotificationChannel.createGuMessageNotificationChannel(app);
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1.
        GForegroundService service = Robolectric.buildService(GForegroundService.class).create().startCommand(0, 1).get();
        assertEquals(1000, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("估估查勘", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));

        socket.initAddress(address(), "t3");
        WebSocket first = awaitConn("t3", null);
        // the server may see the connection before the client's side is open
        for (int i = 0; i < 250 && !GWebSocketContainer.client.isOpen(); i++) Thread.sleep(20);
        // Sixty seconds of main-looper time lets the service's scheduled heartbeat run on the now
        // open client.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // heard keeps what the server received from each token; the beat is compared as parsed
        // JSON, so key order does not matter.
        for (int i = 0; i < 250 && !running.server.tasks.heard.containsKey("t3"); i++) Thread.sleep(20);
        assertEquals(JSON.parseObject("{\"event\":1,\"type\":0,\"context\":\"心跳\"}"), JSON.parseObject(running.server.tasks.heard.get("t3")));

        // closed with the code that keeps the client from reconnecting by itself
        first.close(4000, "服务关闭");
        // Once the container reports closed, another minute of looper time lets the service
        // reconnect the client itself.
        for (int i = 0; i < 250 && !GWebSocketContainer.isClose(); i++) Thread.sleep(20);
        assertNull(conn("t3"));
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(true, awaitConn("t3", first) != null);
    }

    /** Started twice and reconnecting once, the service still beats once a minute; destroyed, it lets the wake lock go. */
    @Test
    public void foregroundServiceKeepsOneHeartbeatAndReleasesItsWakeLock() throws Exception {
        // open drives the stub's isOpen and isClosed; beats counts send calls and reconnects
        // counts reconnectBlocking calls.
        final AtomicBoolean open = new AtomicBoolean(true);
        final AtomicInteger beats = new AtomicInteger(), reconnects = new AtomicInteger();
        // Kept false across both starts and set true only once the stub replaces
        // GWebSocketContainer.client.
        GWebSocketContainer.canConnect = false;
        ServiceController<GForegroundService> service = Robolectric.buildService(GForegroundService.class).create().startCommand(0, 1);
        service.startCommand(0, 2); // started again, as a sticky restart does
        // a client whose state the test sets, counting the beats sent on it
        GWebSocketContainer.canConnect = true;
        GWebSocketContainer.client = new GWebSocketClient(URI.create(address())) {
            @Override
            public boolean isOpen() {
                return open.get();
            }

            @Override
            public boolean isClosed() {
                return !open.get();
            }

            @Override
            public void send(String text) {
                beats.incrementAndGet();
            }

            @Override
            public boolean reconnectBlocking() {
                reconnects.incrementAndGet();
                open.set(true);
                return true;
            }
        };
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // One minute with the client open yields exactly one beat even though the service was
        // started twice.
        assertEquals(1, beats.get());
        open.set(false);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // Polled rather than asserted at once, since the reconnect is not guaranteed to run during
        // the looper idle.
        for (int i = 0; i < 250 && reconnects.get() == 0; i++) Thread.sleep(20);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // A second beat only after the reconnect shows the closed minute sent nothing and that no
        // extra timer was added.
        assertEquals(2, beats.get());

        // The service holds a wake lock while it runs; destroy must release it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
