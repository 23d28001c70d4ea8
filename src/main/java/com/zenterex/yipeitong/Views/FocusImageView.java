package com.zenterex.yipeitong.Views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenterex.yipeitong.R;

/**
 * The focus marker of the camera screens: shown centred on the touched point while the camera
 * focuses, then in the colour of the outcome, and hidden a second later.
 */
public class FocusImageView extends ImageView {
    private static final long HIDE_DELAY = 1000;

    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            setVisibility(INVISIBLE);
        }
    };

    public FocusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startFocus(Point point) {
        removeCallbacks(hide);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        params.leftMargin = point.x - params.width / 2;
        params.topMargin = point.y - params.height / 2;
        setLayoutParams(params);
        setImageResource(R.drawable.focus_focusing);
        setVisibility(VISIBLE);
    }

    public void onFocusSuccess() {
        setImageResource(R.drawable.focus_focused);
        postDelayed(hide, HIDE_DELAY);
    }

    public void onFocusFailed() {
        setImageResource(R.drawable.focus_failed);
        postDelayed(hide, HIDE_DELAY);
    }
}
