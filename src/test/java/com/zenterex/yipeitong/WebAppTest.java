/*
 * Robolectric tests of the SDK_WebApp screen and the WEBUtils helpers it relies on. setUp starts a
 * RunningServer, points Config.URL_WEB_APP at its socket address, resets static login state that
 * would otherwise carry over between tests, and resumes a JsSide context on a Host activity that
 * stands in for the RN side. open() lets YingDaModule.openHome start the screen for a result, then
 * builds SDK_WebApp from that captured intent, so the screen sees exactly what the RN side sends.
 * Other tests call WEBUtils statics directly (login socket, notifications, badge count, photo
 * EXIF) and check the notification trampoline and the keep-alive services.
 */
package com.zenterex.yipeitong;

import static example.StartExample.TASK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.Config;
import com.facebook.react.bridge.ReactApplicationContext;
import com.telrenix.survey.JsSide;
import com.telrenix.survey.MainActivity;
import com.telrenix.survey.yingda.YingDaModule;
import com.zenterex.yipeitong.camera2.PhotoScreensTest;
import com.zenterex.yipeitong.camera2.CameraSurfaceView2;
import com.zenterex.yipeitong.camera2.ZhongYinContinuityCameraActivity;
import com.zenterex.yipeitong.service.GrayService;
import com.zenterex.yipeitong.service.killSelfService;
import com.zenterex.yipeitong.utils.WEBUtils;
import com.zenterex.yipeitong.utils.notificationMsgActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.internal.sdk.WebApp;
import server.RunningServer;

/** The web app's screen as the RN side opens it (YingDaModule.openHome), and what the web app calls. */
@RunWith(RobolectricTestRunner.class)
public class WebAppTest {
    /** The RN activity: closing a screen it started is the system's part, kept here. */
    public static class Host extends Activity {
        /**
         * Last request code passed to finishActivity, or -1 until it is called; the override
         * records the call instead of doing the system's work.
         */
        int finished = -1;

        @Override
        public void finishActivity(int requestCode) {
            finished = requestCode;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private RunningServer running;
    private ReactApplicationContext js;
    private YingDaModule yingDa;
    private Host host;
    /**
     * The start captured by open(), whose request code and intent later tests reuse to route
     * results back to the RN side.
     */
    private IntentForResult request;
    /**
     * Controller of the most recently opened screen; tearDown destroys it unless a test already
     * did.
     */
    private ActivityController<SDK_WebApp> screen;

    @Before
    public void setUp() throws Exception {
        running = RunningServer.start();
        Config.URL_WEB_APP = running.ws();
        // These statics outlive a single test; the login test relies on strUserId starting empty
        // so it can wait for it to be filled.
        WEBUtils.strUserId = "";
        SDK_WebApp.boolIsWebsocketConnected = false;
        js = JsSide.context(events);
        yingDa = new YingDaModule(js);
        host = Robolectric.buildActivity(Host.class).setup().get();
        // Resuming on host makes it the context's current activity, from which openHome starts the
        // screen for a result.
        js.onHostResume(host);
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null && !screen.get().isDestroyed()) screen.pause().stop().destroy();
        running.stop();
    }

    private SDK_WebApp open(String task) {
        yingDa.openHome(task);
        // Takes the start that openHome recorded on host, so each open() consumes exactly one.
        request = shadowOf(host).getNextStartedActivityForResult();
        screen = Robolectric.buildActivity(SDK_WebApp.class, request.intent).setup();
        // Runs work the setup posted to the main thread so the page is in place before tests read
        // it.
        idle();
        return screen.get();
    }

    private static void idle() {
        // Runs what is already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(Callable<Boolean> condition) throws Exception {
        // Polls about 5 seconds at 20 ms, then evaluates once more inside the assertion so a
        // timeout fails the test.
        for (int i = 0; i < 250 && !condition.call(); i++) Thread.sleep(20);
        assertTrue(condition.call());
    }

    private static WebView page(SDK_WebApp web) {
        // The page is expected to be rootView's first child.
        return (WebView) web.rootView.getChildAt(0);
    }

    private static String handed(SDK_WebApp web) {
        // The WebApp object registered under "runtime" holds the JSON the page receives as its
        // arguments.
        return ((WebApp) shadowOf(page(web)).getJavascriptInterface("runtime")).getArguments();
    }

    @Test
    public void openHomeStartsTheWebAppWithTheConvertedTask() throws Exception {
        SDK_WebApp web = open(TASK);
        assertEquals(YingDaModule.ACTIVITY_ROOT_CODE, request.requestCode);
        assertEquals(View.VISIBLE, page(web).getVisibility());
        // The handed JSON adds the credentials and a success flag around the task, whose fields
        // arrive under new names, e.g. lossId becomes lossid.
        JSONObject handed = new JSONObject(handed(web));
        assertEquals("surveyor1", handed.getString("username"));
        assertEquals("pw", handed.getString("password"));
        assertEquals("true", handed.getString("success"));
        JSONObject task = handed.getJSONObject("data");
        assertEquals("12", task.getString("taskType"));
        assertEquals("京A12345", task.getString("licensePlate"));
        assertEquals("R2024001", task.getString("reportno"));
        assertEquals("T77", task.getString("id"));
        assertEquals("RG9", task.getString("businessno"));
        assertEquals("L5", task.getString("lossid"));
        assertEquals("39.90", task.getString("pointlat"));
        assertEquals("116.40", task.getString("pointlon"));
        screen.pause().stop().destroy();

        // With lossId removed from the task, the page is handed "{}" instead of a partial task.
        assertEquals("{}", handed(open(TASK.replace("\"lossId\":\"L5\",", ""))));

        // a new intent without extras is taken; a start without the task closes at once
        screen.newIntent(new Intent());
        // create() alone, without setup, is enough for this start to finish.
        ActivityController<SDK_WebApp> bare = Robolectric.buildActivity(SDK_WebApp.class, new Intent().putExtra("task", TASK)).create();
        assertTrue(bare.get().isFinishing());
        bare.destroy();
    }

    @Test
    public void loginRegistersOnTheSignallingSocketAndDisconnectDropsIt() throws Exception {
        SDK_WebApp web = open(TASK);
        // Login connects to the signalling socket on another thread; the id is filled in
        // asynchronously, hence the wait.
        WEBUtils.Login("surveyor1", "org1", "token-1");
        until(() -> !WEBUtils.strUserId.isEmpty());
        idle();
        // Idling delivers the login result to the page as a LoginWebsocketResult call.
        assertEquals("LoginWebsocketResult(\"true\")", shadowOf(page(web)).getLastEvaluatedJavascript());
        // The assigned id is six digits with no leading zero.
        assertTrue(WEBUtils.strUserId.matches("[1-9][0-9]{5}"));
        assertTrue(running.server.isOnline(WEBUtils.strUserId));
        assertEquals("token-1", WEBUtils.strTokenCurrent);
        // the heartbeat goes out once registered
        until(() -> {
            TimerTask beat = ReflectionHelpers.getField(web, "mTimertask"); // set just after the id
            // A TimerTask reports a positive scheduled time only after a timer has run it, so this
            // waits for the first beat.
            return beat != null && beat.scheduledExecutionTime() > 0;
        });
        // A repeat registration, as after a reconnect, must be handled without failing.
        web.onRegisterSuccess(WEBUtils.strUserId, "true"); // registered again, as after a reconnect

        WEBUtils.disconnect();
        until(() -> running.server.getConnections().isEmpty());
        // Waiting 3.5 seconds shows the disconnect also stops the client from reconnecting.
        Thread.sleep(3500); // past the client's reconnect delay
        assertTrue(running.server.getConnections().isEmpty());
    }

    @Test
    public void closeTheViewReturnsToTheRnSide() throws Exception {
        SDK_WebApp web = open(TASK);
        web.closeTheView("ydggBack", "0");
        web.closeTheView("back", "1");
        // Neither ("ydggBack", "0") nor ("back", "1") finishes the screen; the cancelled result
        // then passed to the RN side yields no event.
        assertFalse(web.isFinishing());
        js.onActivityResult(host, request.requestCode, Activity.RESULT_CANCELED, null);

        web.closeTheView("ydggBack", "1");
        assertTrue(web.isFinishing());
        js.onActivityResult(host, request.requestCode, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        // Only ("ydggBack", "1") finishes; routing its result back produces exactly one
        // task_complete_press:true event.
        assertEquals("[task_complete_press:true]", events.toString());

        yingDa.closeHome();
        // closeHome asks the host to finish the screen using the request code openHome started it
        // with.
        assertEquals(request.requestCode, host.finished);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(shadows = PhotoScreensTest.PhotoCamera.class)
    public void continuityCameraAndTheSpeechBar() throws Exception {
        SDK_WebApp web = open(TASK);
        // The JSON carries four fields; the camera intent below maps each to its own extra.
        web.continuityTakePhoto("{\"taskId\":\"T77\",\"registNo\":\"R2024001\",\"licenseNo\":\"京A12345\",\"loginName\":\"surveyor1\"}");
        idle();
        IntentForResult shots = shadowOf(web).getNextStartedActivityForResult();
        assertTrue("started for its result", shots.requestCode >= 0);
        Intent camera = shots.intent;
        assertEquals(ZhongYinContinuityCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("T77", camera.getStringExtra("taskId"));
        assertEquals("R2024001", camera.getStringExtra("registNo"));
        assertEquals("京A12345", camera.getStringExtra("licenseNo"));
        assertEquals("surveyor1", camera.getStringExtra("loginName"));
        // registId is not in the JSON and arrives as an empty string.
        assertEquals("", camera.getStringExtra("registId"));
        // two shots, then back: the web app's screen gets both
        PhotoScreensTest.backCamera();
        ActivityController<ZhongYinContinuityCameraActivity> shooting = Robolectric.buildActivity(ZhongYinContinuityCameraActivity.class, camera).setup();
        CameraSurfaceView2 surface = PhotoScreensTest.surfaceOf(shooting.get());
        shooting.get().findViewById(R.id.btn_shutter).performClick();
        shooting.get().findViewById(R.id.btn_shutter).performClick();
        shooting.get().onBackPressed();
        // Clearing the log makes entries 0 and 1 of the onActivityResult tag belong to this
        // result.
        ShadowLog.clear();
        shadowOf(web).receiveResult(camera, shadowOf(shooting.get()).getResultCode(), shadowOf(shooting.get()).getResultIntent());
        assertEquals("sdk-> resultCode: " + Activity.RESULT_OK, ShadowLog.getLogsForTag("onActivityResult").get(0).msg);
        String data = ShadowLog.getLogsForTag("onActivityResult").get(1).msg;
        // The second log line holds JSON after its first brace whose Array has one entry per
        // shutter click.
        assertEquals(2, new JSONObject(data.substring(data.indexOf('{'))).getJSONArray("Array").length());
        surface.surfaceDestroyed(surface.getSurfaceHolder());
        shooting.pause().stop().destroy();

        web.showSRBt();
        PopupWindow status = ReflectionHelpers.getField(web, "pwLongSpeekUpper");
        PopupWindow mic = ReflectionHelpers.getField(web, "pwLongSpeekButtom");
        // showSRBt shows two popups held in fields; hideSRBt dismisses both and clears the static
        // longSpeak.
        assertTrue(status.isShowing() && mic.isShowing());
        web.hideSRBt();
        assertFalse(status.isShowing() || mic.isShowing());
        assertNull(SDK_WebApp.longSpeak);

        // a screen closed with the bar up leaves none behind for the next one
        web.showSRBt();
        screen.pause().stop().destroy();
        web = open(TASK);
        web.showSRBt();
        // The popup on the new screen still shows, so the previous screen left no static state
        // that blocks it.
        assertTrue(((PopupWindow) ReflectionHelpers.getField(web, "pwLongSpeekButtom")).isShowing());
        web.hideSRBt();
    }

    private Notification only(NotificationManager nm) {
        // Fails unless exactly one notification is posted, then returns it.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    private int count() {
        // The badge count stored in preferences, or -1 if it was never set.
        return (Integer) SharedPreferencesUtils.getParam(app, "count", -1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void notificationsBadgesAndWhatTheWebAppAsks() throws Exception {
        Activity web = Robolectric.setupActivity(Activity.class);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        String msg = "{\"title\":\"新任务\",\"content\":\"请查勘\",\"payload\":{\"count\":3,\"taskId\":\"T77\"}}";
        WEBUtils.showVibration(false, web);
        WEBUtils.showRing(false, web);
        WEBUtils.showPayloadNotification(app, msg);
        Notification n = only(nm);
        assertEquals("新任务", n.extras.getString(Notification.EXTRA_TITLE));
        // With vibration and ring both turned off, the notification carries no default sound or
        // vibration.
        assertEquals(0, n.defaults);
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SDK_WebApp.class.getName(), opens.getComponent().getClassName());
        // Tapping opens SDK_WebApp with the payload as the "data" extra, and the payload's count
        // of 3 becomes the stored badge.
        assertEquals("{\"count\":3,\"taskId\":\"T77\"}", opens.getStringExtra("data"));
        assertEquals(3, count());

        WEBUtils.showVibration(true, web);
        WEBUtils.showRing(true, web);
        MediaPlayer first = ReflectionHelpers.getStaticField(WEBUtils.class, "mediaPlayer");
        WEBUtils.showRing(true, web);
        WEBUtils.stopRing();
        // The player created by the first ring is released when the second ring starts, leaving it
        // in END.
        assertEquals("a second ring ends the first", ShadowMediaPlayer.State.END, shadowOf(first).getState());
        nm.cancelAll();
        WEBUtils.showPayloadNotification(app, msg);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, only(nm).defaults);

        nm.cancelAll();
        // The count here is the string "5", which is still stored as the number 5; this path posts
        // under id 10.
        WEBUtils.showNotification(app, msg.replace("3", "\"5\""));
        assertEquals(SDK_WebApp.class.getName(), shadowOf(shadowOf(nm).getNotification(10).contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(5, count());
        WEBUtils.showNotification(app, msg.replace("\"count\":3,", "")); // no count: the badge stays
        assertEquals(5, count());

        WEBUtils.showNum(app, 1);
        WEBUtils.addNum(web);
        assertEquals(2, count());
        for (int i = 0; i < 3; i++) WEBUtils.reduceNum(web);
        // From 2, three decrements leave 0, not -1: the count stops at zero.
        assertEquals(0, count());

        SharedPreferencesUtils.setParam(web, "clientid", "gt-1");
        assertEquals("[{\"type\":\"3\",\"clientid\":\"gt-1\",\"name\":\"getui\"},{\"type\":\"1\",\"clientid\":\"\",\"name\":\"xinge\"}]",
                WEBUtils.getCilentId(web));

        File photo = new File(app.getCacheDir(), "scene.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(PhotoScreensTest.jpeg(64, 48));
        }
        // A JPEG with no GPS tags gives null.
        assertNull(WEBUtils.getLocationMessage(photo.getPath()));
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "1163/10,23/1,4560/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "39/1,54/1,2700/100");
        exif.saveAttributes();
        JSONObject location = new JSONObject(WEBUtils.getLocationMessage(photo.getPath()));
        assertEquals("39/1,54/1,2700/100", location.getString("latitude"));
        // Latitude comes back as the raw EXIF string, while c is 116.3, only the first longitude
        // rational 1163/10, without the minutes or seconds.
        assertEquals(116.3, location.getDouble("c"), 1e-9);
    }

    @Test
    public void notificationTrampolineRelaunchAndKeepAlive() throws Exception {
        // tapped with the app not running: the trampoline starts it
        notificationMsgActivity cold = Robolectric.buildActivity(notificationMsgActivity.class, new Intent().putExtra("json", "{}")).setup().get();
        // With no app task registered, the trampoline starts CheckPermissionActivity.
        assertEquals(CheckPermissionActivity.class.getName(), shadowOf(cold).getNextStartedActivity().getComponent().getClassName());

        SDK_WebApp web = open(TASK);
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseIntent = new Intent(app, MainActivity.class);
        shadowOf(task).setTaskInfo(info);
        // A fake recent task whose base intent is MainActivity stands in for a running app.
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(task));
        Robolectric.buildActivity(notificationMsgActivity.class, new Intent().putExtra("json", "{\"taskId\":\"T77\"}")).setup();
        idle();
        assertTrue(shadowOf(task).hasMovedToFront());
        // With the app running, the task is brought to the front and the payload reaches the open
        // page as a newintent call with the JSON escaped.
        assertEquals("newintent(\"{\\\"taskId\\\":\\\"T77\\\"}\")", shadowOf(page(web)).getLastEvaluatedJavascript());

        ServiceController<killSelfService> kill = Robolectric.buildService(killSelfService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Two seconds after starting, killSelfService has launched MainActivity and stopped
        // itself.
        assertTrue(shadowOf(kill.get()).isStoppedBySelf());

        GrayService gray = Robolectric.buildService(GrayService.class).create().startCommand(0, 1).get();
        assertEquals(1001, shadowOf(gray).getLastForegroundNotificationId());
        // GrayService runs in the foreground under id 1001 and does not leave that state.
        assertFalse(shadowOf(gray).isForegroundStopped());
    }
}
