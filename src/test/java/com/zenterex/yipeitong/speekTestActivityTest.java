/*
 * Tests speekTestActivity and EPSoftKeyBoardListener. On first launch the activity asks for six
 * permissions, then shows a long-speech bar and an upper popup over the txtRecResult field. The
 * keyboard listener reports the keyboard opening and closing from layout passes. The popups are
 * read through the private fields pwLongSpeekButtom and pwLongSpeekUpper, and the activity's
 * LongSpeak through the static longSpeak field. A recognition's result can be observed only in
 * what the activity prints to System.out, so the first test captures that stream.
 */
package com.zenterex.yipeitong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import com.zenterex.yipeitong.common.EPSoftKeyBoardListener;
import com.zenterex.yipeitong.speek.Finger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class speekTestActivityTest {

    /**
     * Reads the private bar popup by its field name, so renaming that field breaks these tests
     * only at run time.
     */
    private static PopupWindow bar(speekTestActivity activity) {
        return ReflectionHelpers.getField(activity, "pwLongSpeekButtom");
    }

    @Test
    public void secondTapShowsTheBarAndARecognitionReachesTheListener() throws Exception {
        speekTestActivity.longSpeak = null;
        ActivityController<speekTestActivity> screen = Robolectric.buildActivity(speekTestActivity.class).setup();
        speekTestActivity activity = screen.get();
        // first launch: the six permissions are asked for, and granted in the system's dialog
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(6, asked.length);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Request code 1 and an all-zero result array, where zero is PERMISSION_GRANTED, mimic the
        // user granting every permission asked for.
        activity.onRequestPermissionsResult(1, asked, new int[asked.length]);
        View field = activity.findViewById(R.id.txtRecResult);
        field.performClick();
        // The first click leaves longSpeak null; only the second click creates it and shows both
        // popups.
        assertNull(speekTestActivity.longSpeak);
        field.performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the keyboard listener places the popups again
        assertTrue(bar(activity).isShowing());
        assertTrue(((PopupWindow) ReflectionHelpers.getField(activity, "pwLongSpeekUpper")).isShowing());

        PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured as UTF-8 so that the Chinese text the activity prints compares
        // correctly. The original stream is restored in finally even if a wait fails.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            View mic = bar(activity).getContentView().findViewById(R.id.btnLongSpeek);
            Finger.hold(mic);
            Finger.finalResult(speekTestActivity.longSpeak, "今天天气");
            Finger.release(mic);
            // Waits only for the printed prefix; the assert below then checks the full line,
            // including the recognized text.
            Finger.await(() -> printed.toString().contains("返回主界面的识别结果"));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("返回主界面的识别结果：今天天气"));

        // closed with the bar up, the screen leaves none behind for the next one
        screen.pause().stop().destroy();
        // The new screen again needs two clicks before its bar is showing.
        speekTestActivity next = Robolectric.setupActivity(speekTestActivity.class);
        next.findViewById(R.id.txtRecResult).performClick();
        next.findViewById(R.id.txtRecResult).performClick();
        assertTrue(bar(next).isShowing());
    }

    @Test
    public void theKeyboardListenerTellsItsOpeningAndClosing() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final List<String> told = new ArrayList<>();
        // The listener is attached to the activity's window and is driven here by dispatching
        // global layouts directly on the decor view's tree observer.
        EPSoftKeyBoardListener.setListener(activity, new EPSoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardRuning(int height) {
            }

            @Override
            public void keyBoardShow(int height) {
                told.add("show " + height);
            }

            @Override
            public void keyBoardHide(int height) {
                told.add("hide " + height);
            }
        });
        ViewTreeObserver layouts = activity.getWindow().getDecorView().getViewTreeObserver();
        Display display = ShadowDisplay.getDefaultDisplay();
        int height = display.getHeight();
        // The first layout sets the baseline from the full display height and reports nothing.
        // Shrinking the display by 250 px then reports show 250, and restoring it reports hide
        // 250; keyBoardRuning is ignored here.
        layouts.dispatchOnGlobalLayout();
        shadowOf(display).setHeight(height - 250); // the keyboard takes 250 px
        layouts.dispatchOnGlobalLayout();
        shadowOf(display).setHeight(height);
        layouts.dispatchOnGlobalLayout();
        assertEquals(Arrays.asList("show 250", "hide 250"), told);
    }
}
