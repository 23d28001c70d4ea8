/*
 * Tests AVChatModule from the surveyor's side, with the test playing "expert1": custom
 * notifications sent to surveyor1 reach the module, and what the module sends back to expert1
 * lands in the expert queue. Promise results go to answers and emitted JS events to events;
 * loggedInCall logs in, places a call and builds the call screen from the activity the module
 * started. ossOnServer points OssModule at a RunningServer for the upload tests, and the
 * InetAddress shadow treats only address literals as numeric. setUp and tearDown register and
 * remove the expert observer, so nothing is left over between tests.
 */
package com.telrenix.survey.nim.avchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.netease.nim.avchatkit.AVChatActivity;
import com.netease.nim.avchatkit.event.VideoHolder;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.telrenix.survey.JsSide;
import com.telrenix.survey.oss.OssManager;
import com.telrenix.survey.oss.OssModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import server.RunningServer;

/**
 * NimAVChat and the snapshot upload, with a test playing the expert on the other side of the call
 * ("expert1") and the replacement server's STS and OSS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AVChatModuleTest.ShadowInetAddressUtils.class)
public class AVChatModuleTest {
    /**
     * Task 7 of case 9; the case id reappears in the upload path checked below.
     */
    private static final String TASK = "{\"taskId\":7,\"caseId\":9}";
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    /** What the expert receives. */
    private final LinkedBlockingQueue<String> expert = new LinkedBlockingQueue<>();
    /**
     * Each notification for expert1 is reduced to its content string and queued.
     */
    private final Observer<CustomNotification> expertSide = n -> expert.add(n.getContent());
    /**
     * Promise results in order: the resolved value, or "rejected".
     */
    private final List<Object> answers = new ArrayList<>();
    private Application app;
    private ReactApplicationContext js;
    private AVChatModule nim;
    private RunningServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        js = JsSide.context(events);
        nim = new AVChatModule(js);
        // A static setting, reset so no domain carries over between tests.
        VideoHolder.setVideoDomain(null);
        // Registered here and removed in tearDown with false, so observers do not pile up across
        // tests.
        MsgServiceObserve.observe("expert1", expertSide, true);
    }

    @After
    public void tearDown() throws Exception {
        // Ends the module as the React host would when the instance is destroyed.
        nim.onCatalystInstanceDestroy();
        MsgServiceObserve.observe("expert1", expertSide, false);
        if (server != null) server.stop();
    }

    private Promise promise() {
        // The reject side always adds the fixed string "rejected", so any other string in answers
        // came from a resolve.
        return new PromiseImpl(a -> answers.add(a[0]), a -> answers.add("rejected"));
    }

    private static void fromExpert(String content) {
        CustomNotification n = new CustomNotification();
        // Addressed as a one-to-one notification to the surveyor's account, which the module logs
        // in as.
        n.setSessionId("surveyor1");
        n.setSessionType(SessionTypeEnum.P2P);
        n.setContent(content);
        NIMClient.getService(MsgService.class).sendCustomNotification(n);
    }

    private ActivityController<AVChatActivity> loggedInCall() {
        // Logs in as surveyor1 before the call, so the call screen has an account.
        nim.config("surveyor1", "t0k", "app-key", promise());
        nim.call("expert1", "survey", 2, 1, TASK);
        // The module starts the call activity; building it from that intent and calling setup runs
        // it to resumed.
        return Robolectric.buildActivity(AVChatActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** Uploads to the replacement server's OSS with credentials from its STS, as JS configures them. */
    private void ossOnServer() throws Exception {
        server = RunningServer.start();
        // OSS is served two ports above the server's base port.
        com.Config.OSS_ENDPOINT = "http://localhost:" + (server.port + 2);
        // The STS credentials come from the server's HTTP address with this user token; the
        // promise resolves with null, as multipartUpload checks.
        new OssModule(js).config("survey", server.http(), "user-token", promise());
    }

    private static byte[] get(String url) throws Exception {
        // Downloads the uploaded object over plain HTTP to compare its bytes.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }

    @Test
    public void loginKeepsTheAccountAndObservesItsNotifications() {
        nim.config("surveyor1", "t0k", "app-key", promise());
        nim.config("surveyor2", "", "app-key", promise());
        // The empty token fails the second login; "login failed" came through resolve, since
        // reject would record "rejected".
        assertEquals(Arrays.asList("surveyor1", "login failed"), answers);
        SharedPreferences prefs = app.getSharedPreferences("nimAccount", 0);
        // Only the first, successful login is stored in the "nimAccount" preferences.
        assertEquals("surveyor1 t0k app-key", prefs.getString("account", null) + " "
                + prefs.getString("token", null) + " " + prefs.getString("key", null));
        fromExpert("{\"type\":\"hangupVideo\"}");
        // The event is emitted on the main thread, so the looper is idled before the queue is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[hangupVideo:hangupVideo]", events.toString());
    }

    @Test
    public void theCallScreenIsUpUntilItEnds() {
        ActivityController<AVChatActivity> screen = loggedInCall();
        // Asked while the call screen is up, so the answer is false.
        nim.isClose(a -> answers.add(a[0]));
        // A control event from the other side during the call.
        AVChatManager.getInstance().control(new AVChatControlEvent());
        ArrayList<View> hangUp = new ArrayList<>();
        screen.get().getWindow().getDecorView().findViewsWithText(hangUp, "挂断", View.FIND_VIEWS_WITH_TEXT);
        // Clicking the hang-up button found by its text finishes the activity.
        hangUp.get(0).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // Asked after the screen is destroyed, so the answer is true.
        nim.isClose(a -> answers.add(a[0]));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("surveyor1", false, true), answers);
        // In order: the call started, the hang-up emitted with null data, then the hangup video
        // event.
        assertEquals("[videoEvent:calling, hangupVideo:null, videoEvent:hangup]", events.toString());
    }

    @Test
    public void flashLightTogglesTheTorchAndAnswersTheCalledAccount() throws Exception {
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Camera "0" must exist for the torch to be switched.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        loggedInCall();
        String command = "{\"type\":\"flashLight\",\"data\":{\"taskId\":7,\"flashLightIsOpen\":true}}";
        fromExpert(command);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // Compared as parsed objects, so key order in the reply does not matter.
        assertEquals(JSON.parseObject("{\"type\":\"flashLight\",\"data\":{\"taskId\":7,\"success\":true}}"),
                JSON.parseObject(expert.poll()));
        // The same command again turns the torch off, so it toggles whatever flashLightIsOpen
        // says.
        fromExpert(command);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void takePicturesUploadsTheSnapshotToTheCaseAndAnswersItsUrl() throws Exception {
        ossOnServer();
        loggedInCall();
        fromExpert("{\"type\":\"takePictures\",\"data\":{\"taskId\":7}}");
        // Waits up to 20 s, as taking, compressing and uploading the snapshot happen before the
        // reply.
        JSONObject answer = JSON.parseObject(expert.poll(20, TimeUnit.SECONDS));
        assertEquals("takePictures", answer.getString("type"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals(7, data.getIntValue("taskId"));
        assertTrue(data.getBooleanValue("success"));
        String url = data.getString("url");
        // The object lands under case/9/video/, built from caseId 9 in TASK.
        assertTrue(url, url.startsWith(com.Config.OSS_ENDPOINT + "/case/9/video/"));
        // The compressed copy is kept in the cache directory with the "_cp.jpg" suffix.
        File[] compressed = app.getCacheDir().listFiles((dir, name) -> name.endsWith("_cp.jpg"));
        assertEquals(1, compressed.length);
        // At most 150 KiB after compression.
        assertTrue(compressed[0].length() <= 150 * 1024);
        // The bytes at the returned URL are the compressed file, unchanged.
        assertArrayEquals(Files.readAllBytes(compressed[0].toPath()), get(url));
        // the upload thread ends, its toast shown on the main thread
        for (int i = 0; i < 250 && ShadowLog.getLogsForTag("上传耗时").isEmpty(); i++) Thread.sleep(20);
        // One timing log means the upload thread ran to its end once.
        assertEquals(1, ShadowLog.getLogsForTag("上传耗时").size());
        shadowOf(Looper.getMainLooper()).idle();
        // The toast is posted to the main thread, so it shows only after the looper is idled.
        assertEquals("上传完成", ShadowToast.getTextOfLatestToast());
        // Only one reply was sent for the one request.
        assertNull(expert.poll(1, TimeUnit.SECONDS));

        // With the server gone, the next snapshot cannot be uploaded.
        server.stop();
        server = null;
        fromExpert("{\"type\":\"takePictures\",\"data\":{\"taskId\":7}}");
        data = JSON.parseObject(expert.poll(20, TimeUnit.SECONDS)).getJSONObject("data");
        // The failure still gets a reply, with success false.
        assertFalse(data.getBooleanValue("success"));
    }

    @Test
    public void multipartUploadStoresTheObjectAndAnswersItsLocation() throws Exception {
        File file = new File(app.getCacheDir(), "report.bin");
        // 1.5 MiB of seeded random bytes, the same on every run.
        byte[] bytes = new byte[1536 * 1024];
        new Random(7).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        ossOnServer();
        // Only the OSS config has answered, with null.
        assertEquals(Arrays.asList((Object) null), answers);
        String location = OssManager.getInterface().multipartUpload(file.getPath(), "case/9/report.bin");
        // The location is the endpoint followed by the object key.
        assertEquals(com.Config.OSS_ENDPOINT + "/case/9/report.bin", location);
        assertArrayEquals(bytes, get(location));
    }

    /**
     * As on Android, only an address literal is numeric (Robolectric's resolves names), so the OSS
     * SDK takes localhost for a host name and sends it in the Host header.
     */
    @Implements(className = "libcore.net.InetAddressUtils", isInAndroidSdk = false)
    public static class ShadowInetAddressUtils {
        @Implementation
        protected static InetAddress parseNumericAddressNoThrow(String address) {
            try {
                // A string of digits and dots, or any string with a colon, is treated as an
                // address literal; getByName on a literal needs no name lookup. Anything else,
                // such as "localhost", returns null.
                return address.matches("[\\d.]+|.*:.*") ? InetAddress.getByName(address) : null;
            } catch (UnknownHostException e) {
                // A literal that cannot be parsed also counts as not numeric.
                return null;
            }
        }
    }
}
