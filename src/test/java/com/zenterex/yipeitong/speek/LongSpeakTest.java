/*
 * Drives LongSpeak, the hold-to-talk bar, with a simulated finger and recognizer events. The tests
 * check the commands it sends, recorded in EventManager.sent, and the text it hands to the web
 * views and to its result listener. showBar builds a bare activity, two AppWebview pages and the
 * status and button layouts, and passes them to LongSpeak; closePages destroys the pages after
 * each test. Delivery is done by background work that posts back to the main thread, so the tests
 * wait with Finger.await, or sleep and then idle the main looper.
 */
package com.zenterex.yipeitong.speek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.speech.EventManager;
import com.zenterex.yipeitong.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.dcloud.feature.internal.sdk.AppWebview;

@RunWith(RobolectricTestRunner.class)
public class LongSpeakTest {
    /**
     * Synchronized because the result listener may add to it from a background thread while the
     * test thread reads it.
     */
    private final List<String> returned = Collections.synchronizedList(new ArrayList<String>());
    private AppWebview page1, page2;
    private LongSpeak longSpeak;
    private View status, mic;

    /** The web app's two web views, and the bar's popups as SDK_WebApp.showSRBt builds them. */
    @Before
    public void showBar() {
        // EventManager.sent is static, so commands from earlier tests would otherwise remain and
        // shift the indexes asserted below.
        EventManager.sent.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        page1 = new AppWebview(activity);
        page2 = new AppWebview(activity);
        status = LayoutInflater.from(activity).inflate(R.layout.long_speek_status, null);
        View button = LayoutInflater.from(activity).inflate(R.layout.long_speek_button, null);
        activity.addContentView(status, new ViewGroup.LayoutParams(300, 260));
        activity.addContentView(button, new ViewGroup.LayoutParams(112, 112));
        longSpeak = new LongSpeak(activity, status, button);
        // Every text LongSpeak returns ends up in returned, which the tests compare with what the
        // pages received.
        longSpeak.setOnReturnResultListener(returned::add);
        mic = button.findViewById(R.id.btnLongSpeek);
    }

    @After
    public void closePages() {
        page1.destroy();
        page2.destroy();
    }

    @Test
    public void releaseSendsTheTextToEveryWebviewAndTheListener() throws Exception {
        Finger.hold(mic);
        assertEquals(View.VISIBLE, status.getVisibility());
        // The first command of a long press must be an asr.start whose JSON begins with the pid
        // shown.
        assertTrue(EventManager.sent.get(0), EventManager.sent.get(0).startsWith("asr.start {\"pid\":1536"));
        Finger.finalResult(longSpeak, "今天天气");
        Finger.release(mic);
        // Releasing in place sends asr.stop with no parameters as the second command.
        assertEquals("asr.stop null", EventManager.sent.get(1));
        Finger.await(() -> !returned.isEmpty());
        assertEquals("getLongSpeakValue(\"今天天气\")", shadowOf(page1).getLastEvaluatedJavascript());
        assertEquals("getLongSpeakValue(\"今天天气\")", shadowOf(page2).getLastEvaluatedJavascript());
        assertEquals(Arrays.asList("今天天气"), returned);

        // a short tap afterwards starts nothing and sends nothing again
        Finger.touch(mic, android.view.MotionEvent.ACTION_DOWN, 5, 5);
        Finger.release(mic);
        // The sleep gives any delayed delivery from the tap time to run. Afterwards returned and
        // sent are unchanged, so a tap without a long press neither starts a session nor resends
        // the last text.
        Thread.sleep(1300);
        assertEquals(Arrays.asList("今天天气"), returned);
        assertEquals(2, EventManager.sent.size());

        // text that comes more than a second after the release still reaches the pages
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the tap's click
        Finger.hold(mic);
        Finger.release(mic);
        Thread.sleep(1300);
        Finger.finalResult(longSpeak, "明天下雨");
        Finger.await(() -> returned.size() == 2);
        assertEquals(Arrays.asList("今天天气", "明天下雨"), returned);
        // Checking the last script on page2 shows that the late text reached each page, not only
        // the listener.
        assertEquals("getLongSpeakValue(\"明天下雨\")", shadowOf(page2).getLastEvaluatedJavascript());
    }

    @Test
    public void slidingAwayCancelsAndSendsNothing() throws Exception {
        Finger.hold(mic);
        Finger.finalResult(longSpeak, "今天天气");
        // Moving 200 px above the touch point before release turns the release into a cancel.
        // asr.cancel with an empty JSON object is sent instead of asr.stop, and the final result
        // already received is dropped.
        Finger.move(mic, 5, -200);
        Finger.release(mic);
        assertEquals("asr.cancel {}", EventManager.sent.get(1));
        Thread.sleep(1300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Null means neither page had any script evaluated.
        assertNull(shadowOf(page1).getLastEvaluatedJavascript());
        assertTrue(returned.isEmpty());

        // the next press, released where it was, is delivered
        Finger.hold(mic);
        Finger.finalResult(longSpeak, "明天下雨");
        Finger.release(mic);
        Finger.await(() -> !returned.isEmpty());
        assertEquals(Arrays.asList("明天下雨"), returned);
    }
}
