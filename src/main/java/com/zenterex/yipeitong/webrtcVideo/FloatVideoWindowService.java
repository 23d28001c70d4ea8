/*
 * Shows the call's video in a small draggable overlay window above other apps. onCreate adds the
 * overlay at the top right. A client binds, gets the service through MyBinder and calls
 * setVideoView with its activity, its video view and a caller or called type. The view moves into
 * the overlay's preview container once both that call and a 300 ms delay after onCreate have
 * happened. A tap reopens the matching call activity, a drag moves the window, and onDestroy
 * removes the overlay.
 */
package com.zenterex.yipeitong.webrtcVideo;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zenterex.yipeitong.R;
import com.zenterex.yipeitong.utils.DisplayUtil;

import java.util.Timer;
import java.util.TimerTask;

public class FloatVideoWindowService extends Service {
    //定义浮动窗口布局
    private View mFloatingLayout;

    //浮动窗口中显示的视频
    private VideoView mVideoView;
    //创建浮动窗口设置布局参数的对象
    private WindowManager mWindowManager;

    private LayoutInflater inflater;

    private int mStartX;
    private int mStartY;
    private int mStopX;
    private int mStopY;
    /**
     * Set on ACTION_UP when the finger moved; onTouch returns it, which tells a drag from a tap.
     */
    private boolean isMove;

    //小窗预览容器
    private LinearLayout smallSizePreviewLayout;

    private boolean clickflag;


    private int mTouchStartX;
    private int mTouchStartY;
    private int mTouchCurrentX;
    private int mTouchCurrentY;
    /**
     * Shared by initWindow and the drag handler: each move changes x and y here and reapplies them
     * to the same window.
     */
    private WindowManager.LayoutParams wmParams;

    private Activity activity;
    /**
     * "caller" or "called" picks the activity a tap opens; any other value makes the tap do
     * nothing.
     */
    private String type;
    //300 ms after creation this is set, and a video view set later goes into the window at once
    private boolean isDue;


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new MyBinder, but every one returns this same service.
        return new MyBinder();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        initData();
        initWindow();
        initFloating();

        // The view is moved after 300 ms, or by setVideoView when MyBinder delivers it later.
        final Timer timer = new Timer();
        // The lock pairs with setVideoView: whichever of the two runs second sees the other's
        // write, so with one setVideoView call the view is added exactly once. Cancelling inside
        // run ends the Timer's thread after this single task.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                synchronized (FloatVideoWindowService.this) {
                    isDue = true;
                    if (activity != null) addIntoSmallSizePreviewLayout(mVideoView);
                }
            }
        },300);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the overlay that initWindow added, so the floating window ends with the service.
        if(mFloatingLayout != null) {
            //移除悬浮窗口
            mWindowManager.removeView(mFloatingLayout);

        }
    }

    private void initData() {

    }


    /**
     * The video view is detached from its current parent first, since addView rejects a view that
     * already has one; a null view is skipped.
     */
    private void addIntoSmallSizePreviewLayout(VideoView videoView) {
        // Views are changed on the activity's UI thread because this may run on the Timer thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoView != null && videoView.getParent() != null) {
                    ((ViewGroup) videoView.getParent()).removeView(videoView);
                }
                if(videoView != null){
                    smallSizePreviewLayout.addView(videoView);
                    videoView.setZOrderMediaOverlay(true);
                }
            }
        });
    }


    /**
     * Synchronized with the timer task in onCreate: if the 300 ms have passed the view goes in
     * now, otherwise the timer adds it.
     */
    public synchronized void setVideoView(Activity activity, VideoView videoView, String type) {
        this.activity = activity;
        mVideoView = videoView;
        this.type = type;
        if (isDue) addIntoSmallSizePreviewLayout(videoView);
    }


    private void initWindow() {
        mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        wmParams = getWindowParams();

        // With RIGHT|TOP gravity, x is measured from the right edge and y from the top, which the
        // drag math in FloatingListener relies on.
        wmParams.gravity = Gravity.RIGHT | Gravity.TOP;

        wmParams.x = DisplayUtil.dip2px(getApplicationContext(),10);

        wmParams.y = DisplayUtil.dip2px(getApplicationContext(), 70);
        inflater = LayoutInflater.from(getApplicationContext());
        mFloatingLayout = inflater.inflate(R.layout.alert_float_video_layout, null);

        // The overlay is added empty here; the video view joins it later.
        mWindowManager.addView(mFloatingLayout, wmParams);
    }


    private WindowManager.LayoutParams getWindowParams() {

        wmParams = new WindowManager.LayoutParams();

        // Android O and later require TYPE_APPLICATION_OVERLAY for a window over other apps; older
        // versions use TYPE_TOAST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }

        wmParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL //焦点不在本窗口
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE //不获取焦点
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;


        wmParams.width = DisplayUtil.dip2px(getApplicationContext(), 120);
        wmParams.height = DisplayUtil.dip2px(getApplicationContext(), 180);

        return wmParams;

    }

    /**
     * 初始化浮动窗口
     */
    private void initFloating() {

        smallSizePreviewLayout = mFloatingLayout.findViewById(R.id.small_size_preview);
        LinearLayout smallSizeLayout = mFloatingLayout.findViewById(R.id.small_size_fl);
        smallSizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Starting an activity from the service needs FLAG_ACTIVITY_NEW_TASK;
                    // REORDER_TO_FRONT brings a running instance forward instead of making a new
                    // one.
                    if("caller".equals(type)) {
                        Intent intent = new Intent(activity, CallerActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    }else if("called".equals(type)){
                        Intent intent = new Intent(activity, CalledActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    }

                }
        });
        //设置触摸相关监听，使浮动按钮可移动，位置变化
        smallSizeLayout.setOnTouchListener(new FloatingListener());

    }

    /**
     * Moves the overlay with the finger and reports whether the gesture was a drag. Returning true
     * only on an ACTION_UP that moved consumes that event, so the layout's click listener fires
     * only for a tap.
     */
    private class FloatingListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    isMove = false;
                    mTouchStartX = (int) event.getRawX();
                    mTouchStartY = (int) event.getRawY();
                    mStartX = (int) event.getRawX();
                    mStartY = (int) event.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    mTouchCurrentX = (int) event.getRawX();
                    mTouchCurrentY = (int) event.getRawY();
                    // Because x counts from the right edge, a finger moving right shrinks x: from
                    // raw x 300 to 320, x drops by 20 and the window moves 20 px right. y counts
                    // from the top, so it grows with the finger.
                    wmParams.x += mTouchStartX - mTouchCurrentX;
                    wmParams.y += mTouchCurrentY - mTouchStartY;
                    //移动的时候调用
                    mWindowManager.updateViewLayout(mFloatingLayout, wmParams);
                    // The current point becomes the base of the next MOVE, so each step applies
                    // only the new delta.
                    mTouchStartX = mTouchCurrentX;
                    mTouchStartY = mTouchCurrentY;
                    break;

                case MotionEvent.ACTION_UP:
                    mStopX = (int) event.getRawX();
                    mStopY = (int) event.getRawY();
                    // Any shift of 1 px or more on the screen between down and up counts as a drag
                    // (the window follows the finger, so its own coordinates barely change).
                    if (Math.abs(mStartX - mStopX) >= 1 || Math.abs(mStartY - mStopY) >= 1) {
                        isMove = true;
                    }
                    break;


            }
            return isMove;
        }

    }

    /**
     * 创建绑定服务的binder
     */
    public class MyBinder extends Binder {
        public FloatVideoWindowService getService(){
            return FloatVideoWindowService.this;
        }
    }

}
