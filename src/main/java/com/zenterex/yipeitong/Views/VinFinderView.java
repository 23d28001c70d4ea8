/*
 * Draws four L-shaped corner marks just inside the edges of a LinearLayout, using a paint set once
 * from the blue colour resource and reused on every draw. The sizes are fixed pixel values and are
 * not scaled for screen density.
 */
package com.zenterex.yipeitong.Views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zenterex.yipeitong.R;

/**
 * 四角对焦框的的View
 */
public class VinFinderView extends LinearLayout {

    Paint paint = new Paint();
    Resources resources;

    public VinFinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.blue));
        resources = this.getResources();
        // A layout draws nothing of its own unless told to, and this one has no background.
        setWillNotDraw(false);
    }

    /**
     * The framework calls onDraw before drawing child views, so the corner marks sit beneath any
     * children that overlap them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 边距、角线长度、角线粗细（像素）
        float inset = 1;
        float cornerLength = 25;
        float cornerThick = 5;

        // Each corner is two rectangles, one horizontal and one vertical. For example, with width
        // 300 and height 100, the top-right horizontal bar runs from x 275 to 299 and y 1 to 5,
        // and its vertical bar runs from x 295 to 299 and y 1 to 25. The bottom bars mirror these,
        // using y 95 to 99 and y 75 to 99.
        int height = this.getHeight();
        int width = this.getWidth();
        //画左上角
        canvas.drawRect(inset, inset, cornerLength, cornerThick, paint);
        canvas.drawRect(inset, inset, cornerThick, cornerLength, paint);
        //画右上角
        canvas.drawRect(width - cornerLength, inset, width - inset, cornerThick, paint);
        canvas.drawRect(width - cornerThick, inset, width - inset, cornerLength, paint);

        //画左下角
        canvas.drawRect(inset, height - cornerThick, cornerLength, height - inset, paint);
        canvas.drawRect(inset, height - cornerLength, cornerThick, height - inset, paint);

        //画右下角
        canvas.drawRect(width - cornerLength, height - cornerThick, width - inset, height - inset, paint);
        canvas.drawRect(width - cornerThick, height - cornerLength, width - inset, height - inset, paint);
    }
}
