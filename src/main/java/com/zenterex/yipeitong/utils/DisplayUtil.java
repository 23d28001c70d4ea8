package com.zenterex.yipeitong.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class DisplayUtil {

    /** Screen size in pixels: x is the width, y the height. */
    public static Point getScreenMetrics(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /** Long side over short side, to compare with a camera size's width over height. */
    public static float getScreenRate(Context context) {
        Point p = getScreenMetrics(context);
        return (float) Math.max(p.x, p.y) / Math.min(p.x, p.y);
    }

    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
