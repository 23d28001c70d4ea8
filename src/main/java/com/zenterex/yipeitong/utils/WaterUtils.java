/*
 * Returns a same-size ARGB_8888 copy of a bitmap. When both coordinate strings are non-null, it
 * draws a red, bold, size-20 coordinate line centred near the bottom. A null bitmap is returned as
 * it is.
 */
package com.zenterex.yipeitong.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class WaterUtils {

    public static Bitmap createBitmap(Bitmap bitmap, String strLongitude, String strLatitu) {
        if (bitmap == null) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);// 创建一个新的和SRC长度宽度一样的位图
        Canvas cv = new Canvas(newb);
        cv.drawBitmap(bitmap, 0, 0, null);// 在 0，0坐标开始画入src

        if (strLatitu != null && strLongitude != null) {
            Paint textPaint = new Paint();
            textPaint.setColor(Color.RED);
            textPaint.setTextSize(20);
            textPaint.setTypeface(Typeface.create("宋体", Typeface.BOLD));

            String content = "经纬度 :" + strLongitude + "," + strLatitu;
            float fontLength = textPaint.measureText(content);
            // Centres the text: a width of 800 and a 200-pixel text give a start of 300. The
            // baseline at h - 20 sits 20 pixels above the bottom. w / 2 is integer division, so an
            // odd width loses half a pixel.
            float wordStart = (w / 2) - (fontLength / 2);

            cv.drawText(content, wordStart, h - 20, textPaint);// 在底部居中画入水印
        }

        // 保存

        cv.save();// 保存
        cv.restore();// 恢复

        return newb;
    }



}
