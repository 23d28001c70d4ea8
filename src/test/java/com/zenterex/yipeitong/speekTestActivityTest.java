package com.zenterex.yipeitong;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import com.zenterex.yipeitong.speek.Finger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class speekTestActivityTest {

    @Test
    public void secondTapShowsTheBarAndARecognitionReachesTheListener() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CALL_PHONE);
        speekTestActivity.longSpeak = null;
        speekTestActivity activity = Robolectric.setupActivity(speekTestActivity.class);
        View field = activity.findViewById(R.id.txtRecResult);
        field.performClick();
        assertNull(speekTestActivity.longSpeak);
        field.performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the keyboard listener places the popups again
        PopupWindow bar = ReflectionHelpers.getField(activity, "pwLongSpeekButtom");
        assertTrue(bar.isShowing());
        assertTrue(((PopupWindow) ReflectionHelpers.getField(activity, "pwLongSpeekUpper")).isShowing());

        PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            View mic = bar.getContentView().findViewById(R.id.btnLongSpeek);
            Finger.hold(mic);
            Finger.finalResult(speekTestActivity.longSpeak, "今天天气");
            Finger.release(mic);
            Finger.await(() -> printed.toString().contains("返回主界面的识别结果"));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("返回主界面的识别结果：今天天气"));
    }
}
