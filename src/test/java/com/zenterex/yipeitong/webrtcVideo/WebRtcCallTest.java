/*
 * Runs whole WebRTC calls under Robolectric against a local signalling and HTTP server. setUp
 * starts the server, points the Config URLs at it, opens SDK_WebApp through the YingDa module and
 * logs in; the id the web app gets is kept in me. A far side is either a Far, which has its own
 * WebSocketClient, logs every callback as a string and can add a WebRTCHelper for media, or a bare
 * Peer that reads raw frames. Screens are driven by taps, and waits go through until, which pumps
 * the main looper. Every opened screen and Far is recorded, so tearDown closes them newest first
 * and stops the server.
 */
package com.zenterex.yipeitong.webrtcVideo;

import static example.StartExample.TASK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.Config;
import com.dalsanor.webrtclib.IWebRTCHelper;
import com.facebook.react.bridge.ReactApplicationContext;
import com.dalsanor.webrtclib.ProxyRenderer;
import com.dalsanor.webrtclib.WebRTCHelper;
import com.dalsanor.webrtclib.ws.ICalledHelper;
import com.dalsanor.webrtclib.ws.ICallertHelper;
import com.dalsanor.webrtclib.ws.IMHelper;
import com.dalsanor.webrtclib.ws.IRegistHelper;
import com.dalsanor.webrtclib.ws.JsonUtils;
import com.dalsanor.webrtclib.ws.WebSocketClient;
import com.telrenix.survey.JsSide;
import com.telrenix.survey.yingda.YingDaModule;
import com.zenterex.yipeitong.R;
import com.zenterex.yipeitong.SDK_WebApp;
import com.zenterex.yipeitong.SampleApplicationLike;
import com.zenterex.yipeitong.WebAppTest;
import com.zenterex.yipeitong.utils.WEBUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.VideoSink;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.Peer;
import server.RunningServer;

/** WebRTC calls between the web app's screens and a far side on the replacement signalling server. */
@RunWith(RobolectricTestRunner.class)
public class WebRtcCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller opened through open, destroyed newest first in tearDown unless already
     * destroyed.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Each Far adds itself once its socket is open, so tearDown can leave its room and disconnect
     * it.
     */
    private final List<Far> fars = new ArrayList<>();
    private RunningServer running;
    private SDK_WebApp web;
    private String me;

    @Before
    public void setUp() throws Exception {
        // Registers a ringtone as 30 s of media with no preparation delay, so the called screen's
        // MediaPlayer can prepare and reach STARTED.
        Uri ring = Uri.parse("content://media/internal/audio/media/7");
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, ring.toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ring), new ShadowMediaPlayer.MediaInfo(30000, 0));
        running = RunningServer.start();
        Config.URL_WEB_APP = running.ws();
        // The token and upload URLs keep their paths but point at the local server.
        Config.URL_OAUTH_TOKEN = running.http() + URI.create(Config.URL_OAUTH_TOKEN).getPath();
        Config.URL_UPLOAD_PHOTO = running.http() + URI.create(Config.URL_UPLOAD_PHOTO).getPath();
        // Static login, connection and call flags outlive a test, so they are cleared before each
        // one.
        WEBUtils.strUserId = "";
        SDK_WebApp.boolIsWebsocketConnected = false;
        WebSocketClient.boolVideoStatus = false;
        SampleApplicationLike.isVideoing = false;
        ReactApplicationContext js = JsSide.context(new LinkedBlockingQueue<>());
        // A resumed Host activity serves as the React host; openHome starts the web app for
        // result, and its intent is opened here.
        WebAppTest.Host host = Robolectric.buildActivity(WebAppTest.Host.class).setup().get();
        js.onHostResume(host);
        YingDaModule yingDa = new YingDaModule(js);
        yingDa.openHome(TASK);
        web = open(SDK_WebApp.class, shadowOf(host).getNextStartedActivityForResult().intent).get();
        idle();
        // Login fills WEBUtils.strUserId once the server answers; that id is the near side's
        // address in every call.
        WEBUtils.Login("surveyor1", "org1", "token-1");
        until(() -> !WEBUtils.strUserId.isEmpty());
        me = WEBUtils.strUserId;
    }

    @After
    public void tearDown() throws Exception {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isDestroyed()) screens.get(i).pause().stop().destroy();
        }
        for (Far far : fars) {
            if (far.helper != null) far.helper.exitRoom();
            far.ws.disconnect();
        }
        running.stop();
    }

    /**
     * Creates, starts and resumes the screen, and records it for tearDown.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the condition, running the UI thread meanwhile. */
    private static void until(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of 20 ms, about 10 s, running the UI thread each round.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    private static void toast(String text) throws Exception {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The next started screen of the given type. */
    private Intent started(Class<?> type) throws Exception {
        Intent[] found = new Intent[1];
        until(() -> {
            // Drains started intents until one targets the class. Intents for other screens are
            // consumed and lost to later calls.
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The web app's channel popup, button 1: the caller screen calling far in room 4711. */
    private CallerActivity dial(String far, String licenseNo) throws Exception {
        // The popup's button 1 only starts an intent; Robolectric does not launch activities, so
        // the matching intent is built into a screen here.
        web.showChannelSelectionButtons(web, far, me, "T77", "4711", "R2024001", licenseNo, "surveyor1", "王五");
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnChannel1).performClick();
        return open(CallerActivity.class, started(CallerActivity.class)).get();
    }

    /** The call screen that the far side's agree brought up. */
    private static <T extends Fragment> T inCall(AppCompatActivity screen) throws Exception {
        // The fragment appears in video_fragment only once the far side has agreed. The cast is
        // unchecked, so the caller picks the type.
        until(() -> screen.getSupportFragmentManager().findFragmentById(R.id.video_fragment) != null);
        return (T) screen.getSupportFragmentManager().findFragmentById(R.id.video_fragment);
    }

    private static String lastMessage(Activity screen) {
        GridView list = screen.findViewById(R.id.gvMsgList);
        // getChildAt is out of range when the grid is empty, so null comes back. Rows read
        // "sender:text".
        View row = list.getChildAt(list.getChildCount() - 1);
        return row == null ? null : ((TextView) row.findViewById(R.id.text)).getText().toString();
    }

    private static void send(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.editText)).setText(text);
        tap(screen, R.id.btnSendMsg);
    }

    /** A bare far side that keeps the frames it gets. */
    private Peer peer(String id) throws Exception {
        // Registers the raw peer in org1 and waits until the server lists it online, so nothing is
        // sent to it before that.
        Peer peer = Peer.connect(running.ws());
        peer.send(JsonUtils.register(id, "org1"));
        until(() -> running.server.isOnline(id));
        return peer;
    }

    private static String next(Peer peer, String part) throws InterruptedException {
        // Consumes frames until one contains the text, dropping the rest; the test fails once next
        // gives null.
        for (String frame; (frame = peer.next()) != null; ) {
            if (frame.contains(part)) return frame;
        }
        throw new AssertionError("no frame with " + part);
    }

    /** The far side: its own signalling client and, after media(), a WebRTCHelper set up as the call screens do. */
    private class Far implements IRegistHelper, ICallertHelper, ICalledHelper, IMHelper, IWebRTCHelper {
        final String id;
        final WebSocketClient ws;
        final List<String> events = new CopyOnWriteArrayList<>();
        WebRTCHelper helper;

        Far(String id) throws Exception {
            this.id = id;
            ws = new WebSocketClient(running.ws(), "videoSignaling", app);
            ws.strType = "WEBRTC";
            ws.setiRegistHelper(this);
            ws.setiCallerHelper(this);
            ws.setiCalledHelper(this);
            ws.setImHelper(this);
            // The latch holds the constructor for up to 5 s until the socket opens, so the
            // register message is sent on an open socket.
            CountDownLatch open = new CountDownLatch(1);
            ws.setWebSocketListener((socket, headers) -> open.countDown());
            ws.connect();
            assertTrue(open.await(5, TimeUnit.SECONDS));
            fars.add(this);
            ws.sendText(JsonUtils.register(id, "org1"));
            until(() -> running.server.isOnline(id));
        }

        void media(String peerId) {
            Map<String, VideoSink> sinks = new HashMap<>();
            // Three proxy sinks under keys 0–2, plus one local renderer, go to createLocalTrack as
            // on the call screens.
            for (int i = 0; i < 3; i++) sinks.put(String.valueOf(i), new ProxyRenderer());
            // The helper runs on a throwaway activity with its own EGL context and sends over this
            // Far's socket and id.
            helper = new WebRTCHelper(Robolectric.buildActivity(Activity.class).setup().get(), EglBase.create(), this);
            helper.initSocket(peerId, true);
            helper.setSocketId(id);
            helper.setWebSocket(ws);
            helper.createLocalTrack(new ProxyRenderer(), sinks);
        }

        void await(String event) throws Exception {
            until(() -> events.contains(event));
        }

        /**
         * Each callback logs a fixed-format string that await matches exactly. For example, a call
         * from me to bob in room 4711 logs "invite:<me>>bob@4711".
         */
        @Override public void onInvite(String sender, String receiver, String room) { events.add("invite:" + sender + ">" + receiver + "@" + room); }
        @Override public void onAccept(String peerId) { events.add("accept:" + peerId); }
        @Override public void onRefuse() { events.add("refuse"); }
        @Override public void onCancel() { events.add("cancel"); }
        @Override public void onMessageArrived(String sender, String text) { events.add("text:" + sender + ":" + text); }
        @Override public void onAddRemoteStream(String peerId, ProxyRenderer renderer) { events.add("stream:" + peerId); }
        @Override public void onCloseWithId(String peerId) { events.add("left:" + peerId); }
        @Override public void onConnected(String peerId) { events.add("connected:" + peerId); }
        @Override public void onClose() { events.add("close"); }
        @Override public void onRegisterSuccess(String userAccount, String success) { }
        @Override public void onReConnect() { }
        @Override public void onCreateRoom() { }
        @Override public void disConnected() { }
        @Override public void onImageMessageArrived(String sender, String text) { }
        @Override public void onCustomMessageArrived(String sender, String cmd) { }
        @Override public void onDisconnected(String peerId) { }
        @Override public void onConnectFaild(String peerId) { }
    }

    /** Calls bob from the web app; bob agrees and the media are negotiated. */
    private CallerFragment callBob(Far bob) throws Exception {
        CallerActivity caller = dial("bob", "京A12345");
        assertEquals("王五", text(caller, R.id.user_name_tv));
        // bob sets up media after seeing the invite and before agreeing, so his helper exists when
        // negotiation starts.
        bob.await("invite:" + me + ">bob@4711");
        bob.media(me);
        bob.ws.sendText(JsonUtils.sendJoinRoom("bob", "4711", me, true));
        CallerFragment call = inCall(caller);
        // Once the call is up, the calling panel is hidden.
        assertEquals(View.GONE, caller.findViewById(R.id.calling_cantainer).getVisibility());
        toast("bob 已连接！");
        bob.await("connected:" + me);
        return call;
    }

    @Test
    public void outgoingCallReachesTheFarSideAndNegotiatesMedia() throws Exception {
        Far bob = new Far("bob");
        CallerFragment call = callBob(bob);
        // bob has received the caller's stream.
        bob.await("stream:" + me);
        // bob's video reached the caller's screen through a remote renderer
        until(() -> ((List<?>) ReflectionHelpers.getField(call, "peersId")).contains("bob"));
        // and is listed for the join replies
        assertEquals(Collections.singletonList("bob"), SDK_WebApp.webSocket.list);
    }

    @Test
    public void outgoingCallRefusedCancelledOrWhileInACall() throws Exception {
        Far bob = new Far("bob");
        // Sending the join with false is a refusal: the toast shows and the caller screen
        // finishes.
        CallerActivity refused = dial("bob", "京A12345");
        bob.await("invite:" + me + ">bob@4711");
        bob.ws.sendText(JsonUtils.sendJoinRoom("bob", "4711", me, false));
        toast("对方拒绝了你的连接请求");
        assertTrue(refused.isFinishing());

        CallerActivity cancelled = dial("bob", "京A12345");
        // Cancelling from the caller screen reaches bob as a cancel event.
        tap(cancelled, R.id.calling_cancel_ll);
        bob.await("cancel");
        assertTrue(cancelled.isFinishing());

        // while a call is minimised, button 1 and videoWebrtc open the called screen with the far side and own id
        SampleApplicationLike.isVideoing = true;
        web.showChannelSelectionButtons(web, "bob", me, "T77", "4711", "R2024001", "京A12345", "surveyor1", "王五");
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnChannel1).performClick();
        WEBUtils.videoWebrtc(web, "bob", me, "4711", "R2024001", "京A12345");
        // Two intents are expected, one for each path, both to CalledActivity with bob as peerId
        // and the own id as socketId.
        for (int i = 0; i < 2; i++) {
            Intent called = started(CalledActivity.class);
            assertEquals("bob", called.getStringExtra("peerId"));
            assertEquals(me, called.getStringExtra("socketId"));
        }
    }

    /** alice invites the web app, whose socket is in WEBRTC mode (as after a WebRTC call of its own). */
    private CalledActivity invited(Far alice) throws Exception {
        // Sets WEBRTC mode on the web app's socket.
        SDK_WebApp.webSocket.strType = "WEBRTC";
        // The invitation names the room, task and plate, and lists alice as the only member.
        alice.ws.sendText(JsonUtils.sendInvaite("WEBRTC", "alice", me, "4711", "R2024001", "京A12345", Collections.singletonList("alice")));
        CalledActivity called = open(CalledActivity.class, started(CalledActivity.class)).get();
        assertEquals("alice", text(called, R.id.user_name_tv));
        return called;
    }

    @Test
    public void incomingCallRingsAndAnsweredShowsTheCallerAndItsChat() throws Exception {
        Far alice = new Far("alice");
        CalledActivity called = invited(alice);
        // An incoming call starts the ringtone player.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(called.mMediaPlayer).getState());

        // alice prepares media before the answer tap, so her helper exists when accept arrives.
        alice.media(me);
        tap(called, R.id.sure_ll);
        alice.await("accept:" + me);
        assertEquals(View.GONE, called.findViewById(R.id.called_cantainer).getVisibility());
        CalledFragment call = inCall(called);
        alice.ws.events.onAccept(me); // alice's call screen starts the offer, as CallerFragment does
        until(() -> call.videoView != null && "alice".equals(call.videoView.getUserId()));
        toast("alice 已连接！");
        alice.await("stream:" + me);

        // A chat message shows up in the grid as "alice:请拍车牌"; the reply travels back to alice.
        alice.ws.sendText(JsonUtils.sendIMMsg("alice", me, "请拍车牌"));
        until(() -> ("alice:请拍车牌").equals(lastMessage(called)));
        send(called, "好的");
        alice.await("text:" + me + ":好的");

        // alice hangs up as her call screen does: leave, then exitRoom
        alice.ws.sendText(JsonUtils.sendLeave("WEBRTC", "alice", me, "4711", "京A12345", "R2024001"));
        alice.helper.exitRoom();
        toast("房间已被解散！");
        assertTrue(called.isFinishing());
        // Destroying the finished call screen must put the audio mode back to normal.
        screens.get(screens.size() - 1).pause().stop().destroy();
        assertEquals(AudioManager.MODE_NORMAL, app.getSystemService(AudioManager.class).getMode());
    }

    @Test
    public void incomingCallDeclinedOrCancelledByTheCaller() throws Exception {
        Far alice = new Far("alice");
        CalledActivity declined = invited(alice);
        // Declining sends a refuse to alice and finishes the screen.
        tap(declined, R.id.cancel_ll);
        alice.await("refuse");
        assertTrue(declined.isFinishing());

        CalledActivity cancelled = invited(alice);
        // A cancel from the caller shows the toast, finishes the screen and ends the ring player.
        alice.ws.sendText(JsonUtils.sendCancle("WEBRTC", "alice", me, "京A12345"));
        toast("alice已取消视频连接");
        assertTrue(cancelled.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(cancelled.mMediaPlayer).getState());
    }

    @Test
    public void duringACallChatTorchMuteCameraAndHangUp() throws Exception {
        Far bob = new Far("bob");
        CallerFragment call = callBob(bob);
        Activity screen = call.getActivity();
        bob.await("stream:" + me);

        // Chat goes both ways during the call.
        send(screen, "车在路口");
        bob.await("text:" + me + ":车在路口");
        bob.ws.sendText(JsonUtils.sendIMMsg("bob", me, "请拍车牌"));
        until(() -> "bob:请拍车牌".equals(lastMessage(screen)));

        CameraManager cameras = screen.getSystemService(CameraManager.class);
        // Camera "0" is given a flash unit so the torch button has something to switch.
        CameraCharacteristics torch = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(torch).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", torch);
        tap(screen, R.id.imageView2);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        tap(screen, R.id.imageView2);
        assertFalse(shadowOf(cameras).getTorchMode("0"));

        // The mic button enables and disables the helper's own audio track.
        WebRTCHelper helper = ReflectionHelpers.getField(call, "helper");
        AudioTrack mic = ReflectionHelpers.getField(helper, "localAudioTrack");
        tap(screen, R.id.iv_mic);
        assertFalse(mic.enabled());
        tap(screen, R.id.iv_mic);
        assertTrue(mic.enabled());
        // peers is keyed by far-side id; the first audio track of bob's first remote stream is
        // what the mute button toggles.
        Object toBob = ((Map<?, ?>) ReflectionHelpers.getField(helper, "peers")).get("bob");
        AudioTrack bobsVoice = ((List<MediaStream>) ReflectionHelpers.getField(toBob, "remoteStreams")).get(0).audioTracks.get(0);
        tap(screen, R.id.iv_mute);
        assertFalse(bobsVoice.enabled());
        tap(screen, R.id.iv_mute);
        assertTrue(bobsVoice.enabled());

        VideoView local = ReflectionHelpers.getField(call, "localVideoView");
        // The first pixel of the next local frame must differ after switching cameras; the 100 ms
        // pause lets the switch take effect.
        int front = nextColor(local);
        tap(screen, R.id.btn_switchCamera_room);
        Thread.sleep(100);
        assertNotEquals(front, nextColor(local));

        // Hanging up reaches bob as left and close; the screen finishes and, once destroyed, the
        // audio mode is normal again.
        tap(screen, R.id.bt_quit);
        bob.await("left:" + me);
        bob.await("close");
        toast("房间已被解散！");
        assertTrue(screen.isFinishing());
        screens.get(screens.size() - 1).pause().stop().destroy();
        assertEquals(AudioManager.MODE_NORMAL, app.getSystemService(AudioManager.class).getMode());
    }

    private static int nextColor(VideoView view) throws InterruptedException {
        // Samples pixel (0,0) of the next frame delivered at 0.1 scale, waiting up to 5 s.
        BlockingQueue<Integer> colors = new LinkedBlockingQueue<>();
        view.addFrameListener(bitmap -> colors.add(bitmap.getPixel(0, 0)), 0.1f);
        return colors.poll(5, TimeUnit.SECONDS);
    }

    /** The web app calls carol, who agrees. */
    private CallerFragment callCarol(Peer carol, String licenseNo) throws Exception {
        CallerActivity caller = dial("carol", licenseNo);
        // Waits for the web app's frame containing "offer" before carol agrees.
        next(carol, "\"offer\"");
        carol.send(JsonUtils.sendJoinRoom("carol", "4711", me, true));
        return inCall(caller);
    }

    /** Waits for the condition without running the UI thread. */
    private static void meanwhile(Callable<Boolean> condition) throws Exception {
        // Same 10 s limit as until, but the main looper is not idled, so work posted to the UI
        // thread stays queued.
        for (int i = 0; i < 500 && !condition.call(); i++) Thread.sleep(20);
        assertTrue(condition.call());
    }

    @Test
    public void screenshotIsUploadedToTheTaskOrReportsTheRefusal() throws Exception {
        // Uncaught exceptions from any thread are collected instead of ending the run, and must be
        // none by the end.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Peer carol = peer("carol");
        CallerFragment call = callCarol(carol, "京A12345");
        // carol asks for a screenshot too before the surveyor's own is uploaded: both are
        File shots = new File(android.os.Environment.getExternalStorageDirectory(), "dsPic");
        // The first shot is taken, and its file must appear in dsPic while UI work is held.
        // carol's custom screenshot command then adds a second file.
        call.getActivity().findViewById(R.id.shopt_img).performClick();
        meanwhile(() -> shots.list() != null && shots.list().length == 1);
        carol.send("{\"type\":\"MsgType\",\"headers\":{\"sendName\":\"carol\",\"receiverName\":\"" + me
                + "\"},\"data\":{\"msgBody\":{\"elems\":[{\"type\":\"CUSTOM\",\"content\":{\"cmd\":\"screenshot\"}}]}}}");
        meanwhile(() -> shots.list().length == 2);
        Thread.sleep(200);
        toast("截图成功");
        // The server's photos, keyed by licence number, must reach two for this plate.
        Map<String, List<byte[]>> photos = ReflectionHelpers.getField(ReflectionHelpers.getField(running.server, "calls"), "photos");
        until(() -> photos.get("京A12345").size() == 2);
        // carol is sent a MsgType message containing "fresh".
        assertTrue(next(carol, "\"MsgType\"").contains("\"fresh\""));
        // The pause lets late errors on other threads reach the collector before the old handler
        // returns.
        Thread.sleep(500);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(Collections.emptyList(), crashes);
        tap(call.getActivity(), R.id.bt_quit);

        // a task without licence number: the upload is refused
        call = callCarol(carol, null);
        // Without a licence number, the failure toast (with its trailing space) shows and no new
        // plate key appears.
        tap(call.getActivity(), R.id.shopt_img);
        toast("截图失败 ");
        assertEquals(1, photos.size());
        tap(call.getActivity(), R.id.bt_quit);

        // the sign-in service, then the upload, cannot be reached: each reports it and the button works again
        String token = Config.URL_OAUTH_TOKEN, upload = Config.URL_UPLOAD_PHOTO;
        call = callCarol(carol, "京A12345");
        // Round 0 breaks only the token URL; round 1 restores it and breaks only the upload URL.
        // Each round must show the failure toast and leave the button clickable.
        for (int down = 0; down < 2; down++) {
            Config.URL_OAUTH_TOKEN = down == 0 ? "http://127.0.0.1:1" + URI.create(token).getPath() : token;
            Config.URL_UPLOAD_PHOTO = down == 1 ? "http://127.0.0.1:1" + URI.create(upload).getPath() : upload;
            ShadowToast.reset();
            tap(call.getActivity(), R.id.shopt_img);
            toast("截图失败 ");
            assertTrue(call.getActivity().findViewById(R.id.shopt_img).isClickable());
        }
        Config.URL_UPLOAD_PHOTO = upload;
        // Neither failed round added a photo.
        assertEquals(2, photos.get("京A12345").size());
    }

    @Test
    public void minimisedCallFloatsAndATapBringsItBack() throws Exception {
        CallerFragment call = callCarol(peer("carol"), "京A12345");
        VideoView local = ReflectionHelpers.getField(call, "localVideoView");
        View layout = (View) local.getParent();
        // The float service is created and its binder is handed to Robolectric, so the call
        // screen's bind reaches it.
        ServiceController<FloatVideoWindowService> floating = Robolectric.buildService(FloatVideoWindowService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FloatVideoWindowService.class), floating.get().onBind(null));
        // the first time, the user is asked for the overlay permission and grants it
        ShadowSettings.setCanDrawOverlays(false);
        tap(call.getActivity(), R.id.minimize_btn);
        IntentForResult asked = shadowOf(call.getActivity()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(call.getActivity()).receiveResult(asked.intent, Activity.RESULT_OK, null);
        toast("权限授予成功！");
        until(() -> local.getParent() != null && ((View) local.getParent()).getId() == R.id.small_size_preview);

        ActivityController<?> screen = screens.get(screens.size() - 1);
        screen.pause().stop(); // the call screen went to the back
        // The floating window is the parent of the small preview.
        View window = (View) local.getParent().getParent();
        // dragged, the window follows the finger, so its own coordinates stay: a drag opens nothing
        shadowOf(app).clearNextStartedActivities();
        // A drag: down at 500, move to 400, up at 400, each placed at local 20,20 as a window
        // following the finger reports them.
        for (int[] at : new int[][]{{MotionEvent.ACTION_DOWN, 500}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            MotionEvent event = MotionEvent.obtain(0, 0, at[0], at[1], at[1], 0);
            event.setLocation(20, 20);
            window.dispatchTouchEvent(event);
        }
        idle();
        assertNull(shadowOf(app).peekNextStartedActivity());
        // A tap reopens CallerActivity with REORDER_TO_FRONT; after the screen resumes, the local
        // video is back in its own layout.
        window.performClick();
        Intent back = started(CallerActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        screen.restart().start().resume();
        idle();
        assertEquals(layout, local.getParent());
        floating.destroy();

        // a window bound later than its 300 ms still takes the video
        ServiceController<FloatVideoWindowService> late = Robolectric.buildService(FloatVideoWindowService.class).create();
        // The wait passes the window's 300 ms before the late service is bound, and minimising
        // must still move the video into it.
        Thread.sleep(400);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FloatVideoWindowService.class), late.get().onBind(null));
        tap(call.getActivity(), R.id.minimize_btn);
        until(() -> local.getParent() != null && ((View) local.getParent()).getId() == R.id.small_size_preview);
        late.destroy();
    }
}
