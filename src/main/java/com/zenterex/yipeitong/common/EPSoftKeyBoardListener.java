/*
 * Turns changes in an activity's visible window frame into soft-keyboard callbacks by watching the
 * decor view's global layout passes. The static setListener builds an instance, whose constructor
 * registers the layout observer, and then attaches the callback. rootViewVisibleHeight holds the
 * last frame height treated as settled, and each later layout is compared against it.
 */
package com.zenterex.yipeitong.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class EPSoftKeyBoardListener {

    public interface OnSoftKeyBoardChangeListener {
        public void keyBoardRuning(int keyBoardheight);

        public void keyBoardShow(int keyBoardheight);

        public void keyBoardHide(int keyBoardheight);
    }

    private OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener;

    public EPSoftKeyBoardListener(Activity activity) {
        rootView = activity.getWindow().getDecorView();

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);//获取屏幕的显示区域

                        // keyBoardRuning gets the visible frame height on every layout (its
                        // users measure against their own baseline); keyBoardShow and keyBoardHide
                        // get the keyboard height when the frame shrinks or grows by over 200 px.
                        int visibleHeight = r.height();
                        if (onSoftKeyBoardChangeListener != null) {
                            onSoftKeyBoardChangeListener.keyBoardRuning(visibleHeight);
                        }
                        if (rootViewVisibleHeight == 0) {
                            rootViewVisibleHeight = visibleHeight; // 第一次只记下高度
                        } else if (onSoftKeyBoardChangeListener != null && Math.abs(rootViewVisibleHeight - visibleHeight) > 200) {
                            if (visibleHeight < rootViewVisibleHeight) {
                                onSoftKeyBoardChangeListener.keyBoardShow(rootViewVisibleHeight - visibleHeight);
                            } else {
                                onSoftKeyBoardChangeListener.keyBoardHide(visibleHeight - rootViewVisibleHeight);
                            }
                            rootViewVisibleHeight = visibleHeight;
                        }
                    }
                });
    }

    private View rootView;
    /**
     * Zero means no baseline yet, so the first layout only stores the frame height. After that it
     * changes only when a jump above 200 px is reported. Example: baseline 1800, frame drops to
     * 1000, so keyBoardShow(800) fires and the baseline becomes 1000; back at 1800,
     * keyBoardHide(800) fires.
     */
    int rootViewVisibleHeight;



    /**
     * Private, so outside code sets the callback only through setListener.
     */
    private void setOnSoftKeyBoardChangeListener(OnSoftKeyBoardChangeListener listener) {
        onSoftKeyBoardChangeListener = listener;
    }

    /**
     * The instance is not returned; the observer it registered on the decor view keeps it
     * reachable, and nothing here removes that observer.
     */
    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
        EPSoftKeyBoardListener softKeyBoardListener = new EPSoftKeyBoardListener(activity);
        softKeyBoardListener.setOnSoftKeyBoardChangeListener(listener);
    }
}
