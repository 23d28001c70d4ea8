package com.zenterex.yipeitong.speek;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.speech.EventListener;

import java.time.Duration;

/** A user's finger on a view, and the recognizer's side of the speech tests. */
public final class Finger {
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Puts the finger down and keeps it there past the long-press timeout. */
    public static void hold(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static void move(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_MOVE, x, y);
    }

    public static void release(View view) {
        touch(view, MotionEvent.ACTION_UP, 5, 5);
    }

    /** The recognizer reports a final result, as Baidu's engine does in long-speech mode. */
    public static void finalResult(EventListener listener, String text) {
        listener.onEvent("asr.partial", "{\"results_recognition\":[\"" + text + "\"],\"origin_result\":{\"err_no\":0},"
                + "\"error\":0,\"best_result\":\"" + text + "\",\"result_type\":\"final_result\"}", null, 0, 0);
    }

    /** Waits up to 4 s for a background timer's work, then runs what it posted to the main thread. */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
