/*
 * Runs the TRTC call flows end to end against a local RunningServer. setUp points Config's
 * web-socket and HTTP URLs at the server, opens SDK_WebApp with the TASK extra, and logs in so
 * that WEBUtils.strUserId is filled. It then connects a second Peer, registered as far1, to play
 * the other party. Each test starts a call through WEBUtils, builds the screen whose intent the
 * web app or an earlier screen started, and checks both the intent extras and the JSON frames far1
 * receives or sends. Waiting is done by until, which polls on the test thread and idles the main
 * looper, where callbacks post back.
 */
package com.zenterex.yipeitong.trtcTencentVideo;

import static example.StartExample.TASK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.Config;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalsanor.webrtclib.ws.JsonUtils;
import com.dalsanor.webrtclib.ws.WebSocketClient;
import com.tencent.liteav.demo.trtc.TRTCMainActivity;
import com.zenterex.yipeitong.R;
import com.zenterex.yipeitong.SDK_WebApp;
import com.zenterex.yipeitong.SampleApplicationLike;
import com.zenterex.yipeitong.utils.WEBUtils;
import com.zenterex.yipeitong.webrtcVideo.CalledFragment;
import com.zenterex.yipeitong.webrtcVideo.CallerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

import server.Peer;
import server.RunningServer;

/** TRTC calls: the web app's call through the UserSig to the caller screen, the callee screen, the room-entry screen. */
@RunWith(RobolectricTestRunner.class)
public class TRTCCallsTest {
    private RunningServer running;
    private ActivityController<SDK_WebApp> screen;
    private SDK_WebApp web;
    private Peer far;

    @Before
    public void setUp() throws Exception {
        running = RunningServer.start();
        Config.URL_WEB_APP = running.ws();
        // Only the path of each configured HTTP URL is kept, and the host is replaced with the
        // local server's, so these requests reach RunningServer.
        for (String field : new String[]{"URL_WEB_UTIL", "URL_IS_ONLINE"}) {
            String url = ReflectionHelpers.getStaticField(Config.class, field);
            ReflectionHelpers.setStaticField(Config.class, field, running.http() + URI.create(url).getPath());
        }
        // These statics survive between tests in the same process; resetting them keeps an earlier
        // test's login, connection or video state out of this one.
        WEBUtils.strUserId = "";
        SDK_WebApp.boolIsWebsocketConnected = false;
        WebSocketClient.boolVideoStatus = false;
        SampleApplicationLike.isVideoing = false;
        screen = Robolectric.buildActivity(SDK_WebApp.class,
                new Intent(RuntimeEnvironment.getApplication(), SDK_WebApp.class).putExtra("data", TASK)).setup();
        web = screen.get();
        // A ringtone setting plus a 60 s media entry for its URI let ShadowMediaPlayer prepare and
        // play the ringing that calls start. Without the entry the shadow has no media info for
        // that source.
        Settings.System.putString(web.getContentResolver(), Settings.System.RINGTONE, "content://media/internal/audio/media/7");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(web, RingtoneManager.getActualDefaultRingtoneUri(web, RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        WEBUtils.Login("surveyor1", "org1", "token-1");
        // The login completes asynchronously; a non-empty strUserId marks it done, and the tests
        // use it as this side's id.
        until(() -> !WEBUtils.strUserId.isEmpty());
        far = Peer.connect(running.ws());
        // far1 registers first, and the register reply is consumed here so that each test's first
        // frame from far is call traffic.
        far.send(JsonUtils.register("far1", "org1"));
        assertEquals("register", frame(far).getString("type"));
    }

    @After
    public void tearDown() throws Exception {
        far.close();
        if (!web.isDestroyed()) screen.pause().stop().destroy();
        running.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 s, then checks the condition once more so a timeout
     * fails the test. Conditions that also idle the main looper let posted callbacks run between
     * polls.
     */
    private static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) Thread.sleep(20);
        assertTrue(condition.call());
    }

    /**
     * Fails when peer.next returns null, so a missing frame shows up here rather than as a parse
     * error.
     */
    private static JSONObject frame(Peer peer) throws InterruptedException {
        String text = peer.next();
        assertNotNull(text);
        return JSON.parseObject(text);
    }

    /** The web app calls receiver; the caller screen that its UserSig opens, with the started intent. */
    private TRTCCallerActivity call(String receiver) throws Exception {
        // The arguments are the caller, the receiver, task T77, channel TRTC, room 1001,
        // registration number, licence plate, login name and display name, as the first test reads
        // them back from the intent, the screen and the offer.
        WEBUtils.startVideoController(web, "surveyor1", receiver, "T77", "TRTC", "1001", "R2024001", "京A12345", "surveyor1", "李四");
        // The UserSig request completes in the background and posts the start of the caller
        // screen, so the main looper is idled on each poll until an activity has been started.
        until(() -> { idle(); return shadowOf(web).peekNextStartedActivity() != null; });
        TRTCCallerActivity caller = Robolectric.buildActivity(TRTCCallerActivity.class, shadowOf(web).getNextStartedActivity()).setup().get();
        shadowOf(caller).clearNextStartedActivities(); // its permission request
        return caller;
    }

    /**
     * The ringing player is a private static in WEBUtils, so it carries over between calls and is
     * null before anything has rung.
     */
    private static MediaPlayer ring() {
        return ReflectionHelpers.getStaticField(WEBUtils.class, "mediaPlayer");
    }

    @Test
    public void aCallToARegisteredUserRingsAndOpensTheRoomOnAgree() throws Exception {
        String me = WEBUtils.strUserId;
        TRTCCallerActivity caller = call("far1");
        Bundle extras = caller.getIntent().getExtras();
        // The expected UserSig is computed by the server's own calls object from appId:userId, so
        // the test does not depend on how signing works.
        String signed = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(running.server, "calls"), "sign",
                ClassParameter.from(String.class, "1400000000:" + me));
        assertEquals(signed, extras.getString("userSig"));
        assertEquals("1400000000", extras.getString("appId"));
        assertEquals("李四", ((TextView) caller.findViewById(R.id.user_name_tv)).getText().toString());

        JSONObject invite = frame(far);
        // Ringing starts asynchronously after the caller screen opens, so the test polls for it.
        until(() -> ring() != null && ring().isPlaying());
        assertEquals("offer", invite.getString("type"));
        assertEquals(me, invite.getJSONObject("headers").getString("sendName"));
        assertEquals("TRTC", invite.getJSONObject("data").getString("channelType"));
        assertEquals("1001", invite.getJSONObject("data").getJSONObject("roomData").getString("roomName"));

        // When far1 agrees to join room 1001, the caller screen starts TRTCMainActivity with the
        // room id as an int and the call's data carried over from the original request, and the
        // ringing stops.
        far.send(JsonUtils.sendJoinRoom("far1", "1001", me, true));
        until(() -> { idle(); return shadowOf(caller).peekNextStartedActivity() != null; });
        Intent room = shadowOf(caller).getNextStartedActivity();
        assertEquals(TRTCMainActivity.class.getName(), room.getComponent().getClassName());
        assertFalse("the ringing stops once answered", ring().isPlaying());
        assertEquals(1001, room.getIntExtra("roomId", 0));
        assertEquals(me, room.getStringExtra("userId"));
        assertEquals("far1", room.getStringExtra("receiverName"));
        assertEquals("1400000000", room.getStringExtra("sdkAppId"));
        assertEquals(signed, room.getStringExtra("userSig"));
        assertEquals("T77", room.getStringExtra("taskId"));
        assertEquals("R2024001", room.getStringExtra("registNo"));
        assertEquals("京A12345", room.getStringExtra("licenseNo"));
        assertEquals("surveyor1", room.getStringExtra("loginName"));
        // the far side's offer, then its leave, ends the room, and the room's end closes the caller's screen
        ActivityController<TRTCMainActivity> call = Robolectric.buildActivity(TRTCMainActivity.class, room).setup();
        far.send(JsonUtils.sendInvaite("TRTC", "far1", me, "1001", "R2024001", "京A12345", Collections.singletonList("far1")));
        far.send(JsonUtils.sendLeave("TRTC", "far1", me, "1001", "京A12345", "R2024001"));
        until(() -> { idle(); return call.get().isFinishing(); });
        call.pause().stop().destroy();
        // Idling lets the caller's finish, triggered by the room screen's teardown, run before the
        // check.
        idle();
        assertTrue(caller.isFinishing());

        // a WebRTC call that has ended leaves the far side's refuse to the TRTC caller screen
        ActivityController<CallerActivity> webrtc = Robolectric.buildActivity(CallerActivity.class, new Intent()
                .putExtra("roomName", "4711").putExtra("receiver", "nobody").putExtra("sender", me)).setup();
        // Nothing is sent to the WebRTC screen; it finishes on its own, and the test waits for
        // that before destroying it.
        until(() -> { idle(); return webrtc.get().isFinishing(); });
        webrtc.pause().stop().destroy();
        shadowOf(web).clearNextStartedActivities(); // its permission request
        TRTCCallerActivity refused = call("far1");
        // Each new call sends far another offer, which is read off here so that the next frame is
        // the one under test.
        assertEquals("offer", frame(far).getString("type"));
        far.send(JsonUtils.sendRefuse("far1", me));
        until(() -> { idle(); return refused.isFinishing(); });
        // The refusal both finishes the caller screen and shows this toast.
        assertEquals("对方拒绝了你的连接请求", ShadowToast.getTextOfLatestToast());

        TRTCCallerActivity cancelled = call("far1");
        assertEquals("offer", frame(far).getString("type"));
        // Cancelling from the caller sends far a frame whose data holds the cancel message and the
        // licence plate, and it finishes the screen at once.
        cancelled.findViewById(R.id.calling_cancel_ll).performClick();
        JSONObject cancel = frame(far);
        assertEquals("cancel", cancel.getJSONObject("data").getString("message"));
        assertEquals("京A12345", cancel.getJSONObject("data").getString("licenseNo"));
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void aCallToAnAbsentUserToldOfflineAndCancelled() throws Exception {
        TRTCCallerActivity caller = call("nobody");
        // Calling an unregistered receiver leads to this toast, but the caller screen stays open
        // until the user cancels.
        until(() -> { idle(); return "对方不在线".equals(ShadowToast.getTextOfLatestToast()); });
        assertFalse(caller.isFinishing());
        caller.findViewById(R.id.calling_cancel_ll).performClick();
        assertTrue(caller.isFinishing());
    }

    @Test
    public void videoTRTCTencentOpensTheCallerScreen() throws Exception {
        // videoTRTCTencent starts the caller screen before returning, so the intent is read
        // without waiting. Its offer carries room name 0 and the licence plate.
        WEBUtils.videoTRTCTencent(web, "far1", WEBUtils.strUserId, "R2024001", "京A12345");
        Robolectric.buildActivity(TRTCCallerActivity.class, shadowOf(web).getNextStartedActivity()).setup();
        JSONObject invite = frame(far);
        assertEquals("offer", invite.getString("type"));
        assertEquals(WEBUtils.strUserId, invite.getJSONObject("headers").getString("sendName"));
        assertEquals("0", invite.getJSONObject("data").getJSONObject("roomData").getString("roomName"));
        assertEquals("京A12345", invite.getJSONObject("data").getString("licenseNo"));
        until(() -> ring() != null && ring().isPlaying());
    }

    @Test
    public void twoCallsStartedBeforeTheirUserSigsComeBothOpenWithoutACrash() throws Exception {
        // An exception on an OkHttp callback thread would not fail the test by itself. The default
        // handler is therefore swapped to collect uncaught exceptions, and restored in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        List<Intent> opened = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Both calls are started before either UserSig response returns, so their callbacks
            // overlap.
            WEBUtils.videoTRtTC(web, "far1", WEBUtils.strUserId, "1001", "R2024001", "京A12345");
            WEBUtils.videoTRtTC(web, "far2", WEBUtils.strUserId, "1002", "R2024001", "京A12345");
            OkHttpClient client = ReflectionHelpers.getStaticField(WEBUtils.class, "okHttpClient");
            // Done once two started intents have been collected and OkHttp's dispatcher has no
            // running call; each poll drains at most one started intent.
            until(() -> {
                Intent next = shadowOf(web).getNextStartedActivity();
                if (next != null) opened.add(next);
                return opened.size() == 2 && client.dispatcher().runningCallsCount() == 0;
            });
            Thread.sleep(200); // the callbacks' last lines
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing the string form puts any collected exceptions into the failure message.
        assertEquals("[]", crashes.toString());
        // Each opened screen must be the TRTC caller carrying a UserSig, so neither overlapping
        // response was lost.
        for (Intent caller : opened) {
            assertEquals(TRTCCallerActivity.class.getName(), caller.getComponent().getClassName());
            assertNotNull(caller.getStringExtra("userSig"));
        }
    }

    /**
     * Builds a fresh callee screen as if far1 were calling this user into room 1001; each call
     * returns a new screen.
     */
    private TRTCCalledActivity called() {
        Intent intent = new Intent(web, TRTCCalledActivity.class)
                .putExtra("socketId", WEBUtils.strUserId).putExtra("peerId", "far1").putExtra("roomName", "1001");
        return Robolectric.buildActivity(TRTCCalledActivity.class, intent).setup().get();
    }

    @Test
    public void theCalleeAcceptsDeclinesOrIsCancelled() throws Exception {
        TRTCCalledActivity callee = called();
        assertEquals("far1", ((TextView) callee.findViewById(R.id.user_name_tv)).getText().toString());
        // Accepting sends far an agree frame with success true and the room name, hides the
        // ringing container, and shows a CalledFragment in video_fragment.
        callee.findViewById(R.id.sure_ll).performClick();
        idle();
        JSONObject agree = frame(far);
        assertEquals("agree", agree.getString("type"));
        assertTrue(agree.getJSONObject("data").getBoolean("success"));
        assertEquals("1001", agree.getJSONObject("data").getString("roomName"));
        assertEquals(View.GONE, callee.findViewById(R.id.called_cantainer).getVisibility());
        assertTrue(callee.getSupportFragmentManager().findFragmentById(R.id.video_fragment) instanceof CalledFragment);

        TRTCCalledActivity declining = called();
        // Declining sends a frame with success false and finishes the screen.
        declining.findViewById(R.id.cancel_ll).performClick();
        assertFalse(frame(far).getJSONObject("data").getBoolean("success"));
        assertTrue(declining.isFinishing());

        TRTCCalledActivity cancelled = called();
        // The callee rings from its own mMediaPlayer when created. A cancel from far1 shows the
        // toast, finishes the screen and releases the player, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(cancelled.mMediaPlayer).getState());
        far.send(JsonUtils.sendCancle("TRTC", "far1", WEBUtils.strUserId, "京A12345"));
        until(() -> { idle(); return cancelled.isFinishing(); });
        assertEquals("far1已取消视频连接", ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(cancelled.mMediaPlayer).getState());
    }

    @Test
    public void eachJoinButtonEntersTheRoomAsItsUser() {
        // Each join button starts TRTCMainActivity in room 1001 with its own user id; the loop
        // reads one started intent per click.
        Activity login = Robolectric.setupActivity(TRTCLoginActivity.class);
        for (String user : new String[]{"user1", "user2"}) {
            login.findViewById("user1".equals(user) ? R.id.user1_join_room_btn : R.id.user2_join_room_btn).performClick();
            Intent room = shadowOf(login).getNextStartedActivity();
            assertEquals(TRTCMainActivity.class.getName(), room.getComponent().getClassName());
            assertEquals(1001, room.getIntExtra("roomId", 0));
            assertEquals(user, room.getStringExtra("userId"));
        }
    }
}
