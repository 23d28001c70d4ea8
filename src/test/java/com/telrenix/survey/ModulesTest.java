/*
 * Tests the surveyor app's React Native modules on a ReactApplicationContext from JsSide, which
 * records each emitted event as "name:data" in a queue. Maps from JS are made through
 * ReflectionHelpers and filled through ShadowReadableNativeMap, so no native library is loaded.
 * Tests that need a dialog or an activity result first call resumed(), which makes an activity the
 * context's current one; callbacks passed to modules add to the calls list in the order they run.
 * The other tests drive the power manager, the notification service and Bugly through Robolectric
 * shadows.
 */
package com.telrenix.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.telrenix.survey.alert.AlertModule;
import com.telrenix.survey.alert.ConfirmModule;
import com.telrenix.survey.bugly.RNBuglyModule;
import com.telrenix.survey.getui.NotificationModule;
import com.telrenix.survey.notification.GuNotificationChannel;
import com.telrenix.survey.service.NotificationService;
import com.telrenix.survey.settings.BatterySettingsModule;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/** The surveyor app's native modules, each made on a ReactApplicationContext as its package makes it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ModulesTest.ShadowNativeMap.class, ModulesTest.ShadowReadableNativeMap.class},
        // Bugly's classes carry no stack map frames; instrumenting them computes those
        instrumentedPackages = {"com.facebook.react.bridge", "com.tencent.bugly"})
public class ModulesTest {
    // Filled by JsSide's event emitter as "name:data", in emit order.
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    // Callback results from the dialog tests, in click order.
    private final List<String> calls = new ArrayList<>();
    private Application app;
    private ReactApplicationContext js;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A new context for each test, sharing this test's events queue.
        js = JsSide.context(events);
    }

    private Activity resumed() {
        // setup() takes the activity all the way to resumed, and onHostResume then hands it to the
        // context as its current activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        js.onHostResume(activity);
        return activity;
    }

    /** A map as the bridge hands it over from JS. */
    private static ReadableNativeMap jsMap(String... keysAndValues) {
        // Built with a null HybridData; this works only because both shadows declared on the class
        // stub the static initializers that would load the native library.
        ReadableNativeMap map = ReflectionHelpers.callConstructor(ReadableNativeMap.class, ClassParameter.from(HybridData.class, null));
        ShadowReadableNativeMap shadow = Shadow.extract(map);
        // Reads the arguments in pairs as key then value, so an odd number of arguments would
        // index past the end.
        for (int i = 0; i < keysAndValues.length; i += 2) shadow.js.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    // Reads the shown text of the TextView with the given id in the dialog.
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void alertShowsItsTextsAndOkDismissesItAndCallsBack() {
        resumed();
        // The alert gets a title, message and button text; its callback records "ok".
        new AlertModule(js).open(jsMap("title", "提示", "message", "任务已更新", "okText", "知道了"), a -> calls.add("ok"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("提示", text(dialog, R.id.text_title));
        assertEquals("任务已更新", text(dialog, R.id.text_message));
        assertEquals("知道了", text(dialog, R.id.confirm_btn));
        // Clicking the button must both dismiss the dialog and run the callback once.
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("ok"), calls);
    }

    @Test
    public void confirmButtonsCallTheirOwnCallbacks() {
        resumed();
        ConfirmModule confirm = new ConfirmModule(js);
        // Cancel is clicked first and confirm second, which gives the order "cancel", "ok" below.
        for (int button : new int[]{R.id.cancel_btn, R.id.confirm_btn}) {
            confirm.open(jsMap("message", "结束本次查勘?", "cancelText", "再看看"), a -> calls.add("ok"), a -> calls.add("cancel"));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // No title was given, so the title view is hidden.
            assertEquals(View.GONE, dialog.findViewById(R.id.text_title).getVisibility());
            assertEquals("再看看", text(dialog, R.id.cancel_btn));
            // No confirmText was given, so the button shows the default text asserted here.
            assertEquals("确定", text(dialog, R.id.confirm_btn));
            dialog.findViewById(button).performClick();
            assertFalse(dialog.isShowing());
        }
        assertEquals(Arrays.asList("cancel", "ok"), calls);
    }

    /** A blank message shows nothing, nor does any message while no activity is in front, as right after the app goes to the background. */
    @Test
    public void aBlankMessageShowsNothing() {
        // No activity has been resumed yet, so neither module shows a dialog; a callback that ran
        // would fail the test.
        new AlertModule(js).open(jsMap("title", "提示", "message", "任务已更新"), a -> fail());
        new ConfirmModule(js).open(jsMap("message", "结束本次查勘?"), a -> fail(), a -> fail());
        resumed();
        // With an activity in front, a message of only spaces still shows nothing.
        new AlertModule(js).open(jsMap("title", "提示", "message", "  "), a -> fail());
        // This map has no message at all.
        new ConfirmModule(js).open(jsMap("title", "提示"), a -> fail(), a -> fail());
        // No dialog was made at any point in the test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void batteryOptimizationIsAnsweredAndItsRequestEmitsTheResult() {
        Activity activity = resumed();
        BatterySettingsModule battery = new BatterySettingsModule(js);
        PowerManager pm = app.getSystemService(PowerManager.class);
        // The app already ignores battery optimization, so the request below starts nothing.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(battery.hasIgnoreBatteryOptimization());
        battery.ignoreBatteryOptimization();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Switched off, so the request now opens the system settings screen for a result.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        assertFalse(battery.hasIgnoreBatteryOptimization());
        battery.ignoreBatteryOptimization();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The module asks for the result under request code 10001.
        assertEquals(10001, request.requestCode);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.getAction());
        // The data URI names the app's own package.
        assertEquals("package:com.telrenix.survey", request.intent.getDataString());

        // Two results under 10001 emit true for OK and false for canceled; the result under 10002
        // emits nothing.
        js.onActivityResult(activity, 10001, Activity.RESULT_OK, null);
        js.onActivityResult(activity, 10001, Activity.RESULT_CANCELED, null);
        js.onActivityResult(activity, 10002, Activity.RESULT_OK, null);
        assertEquals("[battery_settings:true, battery_settings:false]", events.toString());
    }

    /** With no activity in front, as when only the foreground service keeps the app alive. */
    @Test
    public void startNotificationPostsItOpeningMainActivity() throws Exception {
        // Creates the channel first, since the notification below is posted on the "gu_message"
        // channel.
        GuNotificationChannel.createGuMessageNotificationChannel(app);
        // Clears the services the app started on launch, so the next started service is the one
        // the module starts.
        shadowOf(app).clearStartedServices(); // the app's start-up ones
        // The module does not post the notification itself; it starts a service with an intent.
        new NotificationModule(js).startNotification("新任务", "请及时查勘");
        Intent started = shadowOf(app).getNextStartedService();
        // Runs that service by hand with the started intent: create, then a start command with
        // start id 1.
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = null;
        // Polled up to 5 s (250 rounds of 20 ms), as the notification with id 1 may not be posted
        // by the time the start command returns.
        for (int i = 0; i < 250 && (n = shadowOf(nm).getNotification(1)) == null; i++) Thread.sleep(20);
        assertEquals("新任务", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("请及时查勘", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("gu_message", n.getChannelId());
        // Tapping the notification opens MainActivity, read from the intent saved in its
        // PendingIntent.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void buglyIsSetUpAndReportsCaughtExceptions() throws Exception {
        RNBuglyModule bugly = new RNBuglyModule(js);
        // The app id and user id given here are read back from CrashReport below.
        bugly.init("app-4711", "u42", true);
        // MainActivity is allowed to show the upgrade prompt, using the app's own upgrade dialog
        // layout.
        assertTrue(Beta.canShowUpgradeActs.contains(MainActivity.class));
        assertEquals(R.layout.upgrade_dialog, Beta.upgradeDialogLayoutId);
        assertEquals("app-4711", CrashReport.getAppID());
        assertEquals("u42", CrashReport.getUserId());

        // Reported from a background thread, so the loop below polls the CrashReport log.
        bugly.postCatchedException("照片上传失败");
        boolean reported = false;
        // The update step also sleeps 20 ms, so the loop waits up to 5 s in all.
        for (int i = 0; i < 250 && !reported; i++, Thread.sleep(20)) {
            for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("CrashReport")) {
                // Matched in the captured log on the exception class name and message together.
                reported |= log.msg.contains("MyBuglyException: 照片上传失败");
            }
        }
        assertTrue(reported);
    }

    /** Plays the JS side's map: what the bridge imports from JS into a ReadableNativeMap. */
    @Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
    public static class ShadowReadableNativeMap {
        /**
         * A LinkedHashMap keeps insertion order, so the keys and values imported below line up by
         * index.
         */
        final Map<String, Object> js = new LinkedHashMap<>();

        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected String[] importKeys() {
            // The bridge reads keys, values and types as three arrays matched by position.
            return js.keySet().toArray(new String[0]);
        }

        @Implementation
        protected Object[] importValues() {
            return js.values().toArray();
        }

        @Implementation
        protected Object[] importTypes() {
            // Every value is reported as a String, since jsMap only ever stores strings.
            Object[] types = new Object[js.size()];
            Arrays.fill(types, ReadableType.String);
            return types;
        }
    }

    /** Keeps NativeMap from loading React Native's JNI library. */
    @Implements(value = NativeMap.class, isInAndroidSdk = false)
    public static class ShadowNativeMap {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }
}
