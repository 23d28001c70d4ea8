/*
 * Checks what LongSpeakActivity and SpeakActivity hand back to their caller: each finishes with
 * RESULT_OK and a JSON string under the result extra, which result reads. LongSpeakActivity is
 * driven by a held button and by recognizer events passed straight to its onEvent. SpeakActivity
 * is driven through the RecognizerDialog it shows at start-up, whose result and error callbacks
 * the tests invoke directly.
 */
package com.zenterex.yipeitong.speek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.baidu.speech.EventManager;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.zenterex.yipeitong.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SpeechScreensTest {

    /**
     * Asserts RESULT_OK first, so even a failed recognition must finish with RESULT_OK and report
     * the failure only inside the JSON.
     */
    private static String result(Activity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("result");
    }

    @Test
    public void longSpeakActivityReturnsTheFinalResults() throws Exception {
        LongSpeakActivity activity = Robolectric.setupActivity(LongSpeakActivity.class);
        View button = activity.findViewById(R.id.recognize_ll);
        Finger.hold(button);
        // The partial result is ignored, and the final results are joined in order. 今天天气 and then
        // 不错 give the data 今天天气不错, including the result that arrives after the release but before
        // asr.finish.
        activity.onEvent("asr.partial", "{\"error\":0,\"best_result\":\"今天\",\"result_type\":\"partial_result\"}", null, 0, 0);
        Finger.finalResult(activity, "今天天气");
        Finger.release(button);
        Finger.finalResult(activity, "不错");
        activity.onEvent("asr.finish", "{\"error\":0,\"desc\":\"Speech Recognize success.\",\"sub_error\":0}", null, 0, 0);
        // The result is set by background work, so the test polls isFinishing before reading it.
        Finger.await(activity::isFinishing);
        assertEquals("{\"success\":true,\"message\":\"成功\",\"result\":{\"data\":\"今天天气不错\"}}", result(activity));
    }

    @Test
    public void longSpeakActivityDropsACancelledSession() throws Exception {
        EventManager.sent.clear();
        LongSpeakActivity activity = Robolectric.setupActivity(LongSpeakActivity.class);
        View button = activity.findViewById(R.id.recognize_ll);
        Finger.hold(button);
        Finger.finalResult(activity, "算了");
        Finger.move(button, 5, -500);
        Finger.release(button);
        // A slide of 500 px upward makes the release a cancel, and the activity stays open for
        // another press.
        assertEquals("asr.cancel {}", EventManager.sent.get(1));
        assertFalse(activity.isFinishing());

        // the next press, released where it was, is delivered
        Finger.hold(button);
        Finger.finalResult(activity, "今天天气");
        Finger.release(button);
        Finger.await(activity::isFinishing);
        // Only the second session's text comes back; 算了 from the cancelled session is absent.
        assertEquals("{\"success\":true,\"message\":\"成功\",\"result\":{\"data\":\"今天天气\"}}", result(activity));
    }

    @Test
    public void speakActivityReturnsAllSegmentsWithoutCommasAndStops() {
        SpeakActivity activity = Robolectric.setupActivity(SpeakActivity.class);
        RecognizerDialog dialog = (RecognizerDialog) ShadowDialog.getLatestDialog();
        // Segments are concatenated in order with the trailing comma and full stop removed, giving
        // 今天天气不错. The activity finishes only after the segment flagged as last, and it then closes
        // the dialog.
        dialog.result("{\"sn\":1,\"ls\":false,\"ws\":[{\"cw\":[{\"w\":\"今天\",\"sc\":0}]},{\"cw\":[{\"w\":\"天气,\",\"sc\":0}]}]}", false);
        assertFalse(activity.isFinishing());
        dialog.result("{\"sn\":2,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":\"不错。\",\"sc\":0}]}]}", true);
        assertEquals("{\"success\":true,\"message\":\"成功\",\"result\":{\"data\":\"今天天气不错\"}}", result(activity));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void speakActivityReportsAFailedRecognition() {
        SpeakActivity activity = Robolectric.setupActivity(SpeakActivity.class);
        ((RecognizerDialog) ShadowDialog.getLatestDialog()).error(10118);
        // An error code from the dialog gives success false, the failure message and empty data.
        assertEquals("{\"success\":false,\"message\":\"识别失败\",\"result\":{\"data\":\"\"}}", result(activity));
    }
}
