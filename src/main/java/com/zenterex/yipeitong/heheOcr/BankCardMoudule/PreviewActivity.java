/*
 * Runs a full-screen camera scanner that looks for a card inside a fixed guide frame and returns
 * the engine's recognition result. onResume opens the back camera and asks for a single preview
 * frame. Each frame is handed to one background DetectThread, which asks CCREngine for the card
 * border inside the guide area, paints the match state on the overlay and, once the border lines
 * up with the frame and the last autofocus succeeded, runs recognition, writes any requested
 * images and finishes with RESULT_OK. The thread re-arms the one-shot preview callback after each
 * frame, so at most one frame is in progress at a time. A main-thread Handler repeats autofocus
 * every two seconds, and the isFocus flag it updates is what the detect thread checks before
 * recognising.
 */
package com.zenterex.yipeitong.heheOcr.BankCardMoudule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenterex.yipeitong.R;
import com.zenterex.yipeitong.utils.DisplayUtil;
import com.intsig.ccrengine.CCREngine;
import com.intsig.ccrengine.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Results go back through setResult. A successful scan returns RESULT_OK with "EXTRA_KEY_RESULT"
 * and an optional number bitmap. The bottom button returns RESULT_CANCELED with error code 205.
 */
public class PreviewActivity extends Activity implements Camera.PreviewCallback {
    private static final String TAG = "PreviewActivity";
    /**
     * Intent key for the string passed to CCREngine.init on a background task in onCreate.
     */
    public static final String EXTRA_KEY_APP_KEY = "EXTRA_KEY_APP_KEY";
    private DetectThread mDetectThread = null;
    private Preview mPreview = null;
    private Camera mCamera = null;
    private float mDensity = 2;
    private CCREngine mCCREngine = null;
    /**
     * needNumberImg is a flag. needTrimedImg and needOriginalImg are output file paths, and a null
     * or empty path means that image is not written.
     */
    private boolean needNumberImg = false;
    private String needTrimedImg = null;
    private String needOriginalImg = null;
    /**
     * Created in onCreate if it does not exist yet.
     */
    private String mImageFolder = Environment.getExternalStorageDirectory() + "/cardscan/";
    private boolean isfirst = true;
    private ImageButton imageButton;
    /**
     * Index of the last back-facing camera found in onCreate. If the device reports no back
     * camera, it stays 0.
     */
    private int defaultCameraId;
    private int numberOfCameras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDensity = getResources().getDisplayMetrics().density;
        // The 90-degree mapping of detected borders in DetectThread and the guide geometry assume
        // the screen stays portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature has to run before setContentView further down, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // Hide the navigation bar.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat, immersive sticky lets a swipe show the bars briefly and hides them
            // again by itself. Below that, hiding the navigation bar lasts only until the next
            // touch.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        Intent intent = getIntent();
        // Every extra is optional. Missing strings come back null, so tipText may be null and the
        // image paths are skipped.
        needNumberImg = intent.getBooleanExtra("EXTRA_KEY_GET_NUMBER_IMG", false);
        needTrimedImg = intent.getStringExtra("EXTRA_KEY_GET_TRIMED_IMG");
        needOriginalImg = intent.getStringExtra("EXTRA_KEY_GET_ORIGINAL_IMG");
        java.lang.String appkey = intent.getStringExtra(EXTRA_KEY_APP_KEY);
        tipText = intent.getStringExtra("EXTRA_KEY_TIPS");

        File file = new File(mImageFolder);
        if (!file.exists()) {
            file.mkdirs();
        }

        mPreview = new PreviewActivity.Preview(this);

        // The preview fills the whole layout. The button and the tips view are added on top of it
        // afterwards.
        RelativeLayout rl = new RelativeLayout(this);
        rl.setBackgroundColor(0xaa666666);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rl.addView(mPreview, param);

        imageButton = new ImageButton(this);
        imageButton.setBackgroundResource(R.drawable.ic_autorenew_black_24dp);
        RelativeLayout.LayoutParams imageRlParams = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(this, 45), DisplayUtil.dip2px(this, 45));
        imageRlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imageRlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imageRlParams.setMargins(0, 0, 0, DisplayUtil.dip2px(this, 35));
        imageButton.setLayoutParams(imageRlParams);
        // Pressing the button cancels the scan rather than switching cameras, and error code 205
        // tells the caller why.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent();
                mIntent.putExtra("EXTRA_KEY_RESULT_ERROR_CODE", 205);
                setResult(Activity.RESULT_CANCELED, mIntent);
                finish();
            }
        });

        setContentView(rl);
        rl.addView(imageButton);
        // rootView has to be set before addTipsView, because changeTipsView adds the new TextView
        // to it.
        rootView = rl;
        addTipsView(tipText);
        numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Every camera is checked, so if there are several back cameras the highest index wins.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                defaultCameraId = i;
            }
        }

        // A touch starts a focus without a callback, so isFocus is not changed by it. Returning
        // false leaves the event unconsumed.
        mPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mCamera == null) {
                    return false;
                }
                mCamera.autoFocus(null);
                return false;
            }
        });

        mCCREngine = new CCREngine();
        // Engine setup runs off the main thread. A non-zero code shows a dialog that cannot be
        // cancelled and closes the activity when confirmed.
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                return mCCREngine.init(PreviewActivity.this, appkey);
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result != 0) {
                    new AlertDialog.Builder(PreviewActivity.this).setMessage("Error " + result + "\n" + "MSG:" + CommonUtil.commentMsg(result)).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setCancelable(false).create().show();
                }
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the camera cannot be opened, the method returns before any callback is set, and the
        // failure dialog ends the activity.
        try {
            mCamera = Camera.open(defaultCameraId);
        } catch (Exception e) {
            e.printStackTrace();
            showFailedDialogAndFinish();
            return;
        }

        // setCamera reads the supported preview sizes and requests a layout, so that onMeasure can
        // pick mPreviewSize before surfaceChanged uses it.
        mPreview.setCamera(mCamera);
        setDisplayOrientation();

        try {
            // A one-shot callback delivers just the next frame. DetectThread calls
            // resumePreviewCallback after each processed frame to get another.
            mCamera.setOneShotPreviewCallback(this);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        // The flag is false only during the first resume, when the system's surface callbacks
        // start the preview. On later resumes the code calls them itself with the current surface
        // size to attach the new camera, and it restarts the focus loop.
        if (mNeedInitCameraInResume) {
            mPreview.surfaceCreated(mPreview.mHolder);
            mPreview.surfaceChanged(mPreview.mHolder, 0,
                    mPreview.mSurfaceView.getWidth(), mPreview.mSurfaceView.getHeight());
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 100);
        }
        mNeedInitCameraInResume = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // mCamera is cleared before the release, so the touch listener, autoFocus and
        // resumePreviewCallback see null and leave the released camera alone.
        if (mCamera != null) {
            Camera temp = mCamera;
            mCamera = null;
            temp.setOneShotPreviewCallback(null);
            mPreview.setCamera(null);
            temp.release();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The stop marker is queued, and the thread exits when it next takes from the queue; the
        // engine it calls is released only after that. Pending focus retries are removed so that
        // none run after destroy.
        if (mDetectThread != null) {
            mDetectThread.stopRun();
            try {
                mDetectThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (mCCREngine != null) {
            mCCREngine.release();
        }
        mHandler.removeMessages(MSG_AUTO_FOCUS);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The size is read for every frame so the detect thread always gets the dimensions of the
        // buffer it receives.
        Camera.Size size = camera.getParameters().getPreviewSize();

        // The first delivered frame starts the single detect thread and the autofocus loop. Later
        // frames reuse the same thread.
        if (mDetectThread == null) {
            mDetectThread = new DetectThread();
            mDetectThread.start();
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 100);
        }
        //从相机回调的byte array是旋转了90度的图像
        mDetectThread.addDetect(data, size.width, size.height);
    }

    private void showFailedDialogAndFinish() {
        new AlertDialog.Builder(this).setMessage(R.string.fail_to_contect_camcard).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).create().show();
    }

    /**
     * The null check covers frames that finish after onPause has released the camera.
     */
    private void resumePreviewCallback() {
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    /**
     * Rotates the on-screen preview to match the display. For example, a sensor orientation of 90
     * with rotation 0 gives (90 - 0 + 360) % 360 = 90, and with rotation 90 it gives 0.
     */
    private void setDisplayOrientation() {

        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(defaultCameraId, info);
        int rotation = PreviewActivity.this.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        result = (info.orientation - degrees + 360) % 360;

        mCamera.
                setDisplayOrientation(result);
    }

    /**
     * Consumes preview frames from a queue of capacity one, filled on the main thread by
     * onPreviewFrame and emptied by run. The thread ends when it takes the stop marker, when it
     * delivers a result, or when an exception is thrown.
     */
    private class DetectThread extends Thread {
        private ArrayBlockingQueue<byte[]> mPreviewQueue = new ArrayBlockingQueue<byte[]>(1);
        /**
         * Frame size belonging to the frame in the queue. The values written before add are seen
         * after take, because the queue hand-off orders them.
         */
        private int width;
        private int height;

        public void stopRun() {
            //往Data放 长度为1的byte数组，用作停止的标志
            byte[] data = new byte[1];
            data[0] = 0;
            // The -1 sizes are never read, because run returns as soon as it sees the one-byte
            // array.
            addDetect(data, -1, -1);
        }

        @Override
        public void run() {
            try {
                byte[] data;
                while (true) {
                    // take blocks until onPreviewFrame or stopRun supplies an array.
                    data = mPreviewQueue.take();
                    // A real NV21 frame is always far longer than one byte, so a length of 1 can
                    // only be the stop marker.
                    if (data.length == 1) {
                        return;
                    }

                    int border[] = null;

                    // Width and height are swapped and scale 1 is passed, so the guide is computed
                    // in the rotated, portrait-shaped frame. For a 1280x720 frame with isVertical
                    // false: left 90, right 630, top about 203, bottom about 1077.
                    Map<String, Float> area = getPositionWithArea(height, width, 1, 1);
                    float x0 = area.get("left"), x1 = area.get("right");
                    float y0 = area.get("top"), y1 = area.get("bottom");

                    // The guide is turned back into the frame's unrotated axes: x runs from y0 to
                    // y1 and y from height-x1 to height-x0. In the example above, that is 203 to
                    // 1077 across and 90 to 630 down.
                    border = mCCREngine.detectBorder(data, width, height, (int) y0, (int) (height - x1), (int) y1, (int) (height - x0));

                    if (border != null) {
                        Log.d("DetectCard", "DetectCard >>>>>>>>>>>>> " + Arrays.toString(border));

                        // Unrotated corners are kept for ProcessImage in showResult, because the
                        // loop below rotates border in place.
                        int[] border_src = new int[8];
                        for (int i = 0; i < 8; i++) {
                            border_src[i] = border[i];
                        }

                        // 90°旋转
                        for (int i = 0; i < 4; i++) {
                            // Each point (x, y) becomes (height - y, x). With height 720, the
                            // point (300, 100) becomes (620, 300), which puts it in the same axes
                            // as the guide.
                            int tmp = border[2 * i];
                            border[2 * i] = height - border[2 * i + 1];
                            border[2 * i + 1] = tmp;
                        }

                        boolean isMatch = isMatch((int) x0, (int) y0, (int) x1, (int) y1, border);
                        mPreview.showBorder(border, isMatch);

                        // Recognition runs only when the border fits the guide and the latest
                        // autofocus reported success. Otherwise the frame is used just for the
                        // overlay.
                        if (isMatch && isFocus) {
                            CCREngine.ResultData resultData = mCCREngine.recognize(data, width, height);
                            if (resultData != null) {
                                if (resultData != null & resultData.getCode() > 0) {
                                    // showResult finishes the activity, so the thread returns
                                    // instead of asking for another frame.
                                    showResult(data, resultData, border_src);
                                    return;
                                }
                            }
                        }

                        // The tip text is posted again on each frame that gets a border but no
                        // result.
                        showOtherTips();


                    } else {
                        mPreview.showBorder(null, false);
                    }
                    // Asks the camera for the next frame only now that this one is done, which
                    // keeps frames from piling up.
                    resumePreviewCallback();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void showOtherTips() {
            // addTipsView touches views, so it has to run on the UI thread rather than on this
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addTipsView(tipText);
                }
            });
        }

        /**
         * Pairs each guide corner with a border corner: border[6,7] with (x0,y0), border[0,1] with
         * (x1,y0), border[2,3] with (x1,y1) and border[4,5] with (x0,y1). A pair counts when both
         * axes differ by less than 120. For example, with guide (90,203)-(630,1077), the corners
         * (620,210), (625,1070) and (95,1060) count and (300,200) does not, so 3 of 4 match and
         * the method returns true.
         */
        public boolean isMatch(int x0, int y0, int x1, int y1, int border[]) {
            int inside_time = 0;
            if (Math.abs(x0 - border[6]) < 120 && Math.abs(y0 - border[7]) < 120) {
                inside_time++;
            }
            if (Math.abs(x1 - border[0]) < 120 && Math.abs(y0 - border[1]) < 120) {
                inside_time++;
            }
            if (Math.abs(x1 - border[2]) < 120 && Math.abs(y1 - border[3]) < 120) {
                inside_time++;
            }
            if (Math.abs(x0 - border[4]) < 120 && Math.abs(y1 - border[5]) < 120) {
                inside_time++;
            }

            Log.e(TAG, "inside " + Arrays.toString(border) + " <>" + x0 + ", " + y0 + ", " + x1 + ", " + y1 + "           " + inside_time);

            if (inside_time > 2) {
                continue_match_time++;

                if (continue_match_time >= 1) {
                    return true;
                }
            } else {
                // A frame with two or fewer close corners resets the run of matching frames to
                // zero.
                continue_match_time = 0;
            }
            return false;
        }

        int continue_match_time = 0;


        public boolean isMatchShow(int x0, int y0, int x1, int y1, int border[]) {
            int inside_time = 0;

            // 左下
            if ((x0 - border[6] > 0 && x0 - border[6] < 30) || (-x0 + border[6] < 120 && -x0 + border[6] > 0)) {
                if ((y0 - border[7] < 30 && y0 - border[7] > 0) || (-y0 + border[7] < 120 && -y0 + border[7] > 0)) {
                    inside_time++;
                }
            }
            // 左上
            if ((x1 - border[0] < 30 && x1 - border[0] > 0) || (-x1 + border[0] < 120 && -x1 + border[0] > 0)) {
                if ((y0 - border[1] < 30 && y0 - border[1] > 0) || (-y0 + border[1] < 120 && -y0 + border[1] > 0)) {
                    inside_time++;
                }
            }
            // 右上
            if ((x1 - border[2] < 120 && x1 - border[2] > 0) || (-x1 + border[2] < 30 && -x1 + border[2] > 0)) {
                if ((y1 - border[3] < 120 && y1 - border[3] > 0) || (-y1 + border[3] < 30 && -y1 + border[3] > 0)) {
                    inside_time++;
                }
            }
            // 右下
            if ((x0 - border[4] < 120 && x0 - border[4] > 0) || (-x0 + border[4] < 30 && -x0 + border[4] > 0)) {
                if ((y1 - border[5] < 120 && y1 - border[5] > 0) || (-y1 + border[5] < 30 && -y1 + border[5] > 0)) {
                    inside_time++;
                }
            }


            int smaller_time = 0,
                    bigger_time = 0;
            if ((border[6] - x0 <= 15) && (-y0 + border[7] <= 15)) {
                if (-border[6] + x0 > 0) {
                    bigger_time++;
                }
            } else {
                smaller_time++;
            }
            if ((x1 - border[0] <= 15) && (-y0 + border[1] <= 15)) {
                if (-x1 + border[0] > 0) {
                    bigger_time++;
                }
            } else {
                smaller_time++;
            }
            if ((x1 - border[2] <= 15) && (y1 - border[3] <= 15)) {
                if (-x1 + border[2] > 0) {
                    bigger_time++;
                }
            } else {
                smaller_time++;
            }
            if ((-x0 + border[4] <= 15) && (y1 - border[5] <= 15)) {
                if (x0 - border[4] > 0) {
                    bigger_time++;
                }
            } else {
                smaller_time++;
            }

            if (inside_time > 2) {
                continue_match_time++;
                tipText = "请不要晃动，正在尝试识别";
                if (continue_match_time >= 1) {//已经满足“在矩形区域内，判定进行识别”条件
                    return true;
                }
            } else {
                if (!((border[6] - x0 == 0) && (x1 - border[0] == 0) && (x1 - border[2] == 0))) {
                    if (countSum <= 5) {
                        countSum++;
                        smallerNumSum += smaller_time;
                        biggerNumSum += bigger_time;
                    } else {
                        if (smaller_time >= 2 && smallerNumSum > biggerNumSum) {//框子偏大
                            continue_match_time_bigger = 0;
                            continue_match_time_smaller++;

                            if (continue_match_time_smaller > 0) {
                                tipText = "距离稍远，请尝试靠近";
                            }
                        } else {
                            continue_match_time_smaller = 0;
                            continue_match_time_bigger++;

                            if (continue_match_time_bigger > 0) {
                                tipText = "距离稍近，请尝试远点";
                            }
                        }
                        countSum = 0;
                        smallerNumSum = 0;
                        biggerNumSum = 0;
                    }
                }
                continue_match_time = 0;//丢失目标，不满足“在矩形区域内，判定进行识别”条件
            }
            return false;
        }

        int countSum = 0,
                smallerNumSum = 0,
                biggerNumSum = 0;

        /**
         * For example, when a frame is still waiting, the clear makes room so that add, which
         * throws on a full queue, always succeeds with the newer frame.
         */
        public void addDetect(byte[] data, int width, int height) {
            if (mPreviewQueue.size() == 1) {
                mPreviewQueue.clear();
            }
            // The size is set before the frame is queued, so the thread never takes a frame
            // without it.
            this.width = width;
            this.height = height;
            mPreviewQueue.add(data);
        }

        /**
         * Writes whichever images were requested, then returns the result. Failures while writing
         * image files are only logged and do not stop the result from being returned.
         */
        private void showResult(byte[] data, CCREngine.ResultData resultData, int[] border) {
            if (!TextUtils.isEmpty(needOriginalImg)) {
                try {
                    // The buffer is NV21, as set in surfaceChanged. The full frame is saved as a
                    // JPEG at quality 80.
                    YuvImage previewImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
                    previewImage
                            .compressToJpeg(new Rect(0, 0, width, height), 80, new FileOutputStream(needOriginalImg));
                } catch (Exception ioe) {
                    ioe.printStackTrace();
                }
            }

            if (!TextUtils.isEmpty(needTrimedImg) && border != null) {
                try {
                    // The border passed here is the unrotated copy, so its corners are in the same
                    // axes as data.
                    Bitmap bitmap = mCCREngine.ProcessImage(data, width, height, border, resultData.getRotateAngle());
                    if (bitmap != null) {
                        bitmap.compress(CompressFormat.JPEG, 80, new FileOutputStream(needTrimedImg));
                        bitmap.recycle();
                    }

                } catch (Exception ioe) {
                    ioe.printStackTrace();
                }
            }

            Bitmap bitmap = null;
            if (needNumberImg) {
                bitmap = mCCREngine.ProcessImage(data, width, height, resultData.getCardNumPos(), resultData.getRotateAngle());
            }

            Intent intent = new Intent();
            intent.putExtra("EXTRA_KEY_RESULT", resultData);
            // The bitmap is null when needNumberImg is false, and the extra is then put with a
            // null value.
            intent.putExtra("EXTRA_KEY_GET_NUMBER_IMG", bitmap);

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private static final int MSG_AUTO_FOCUS = 100;
    /**
     * The Handler is created with the activity on the main thread, so autoFocus and every retry
     * run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_AUTO_FOCUS) {
                autoFocus();
            }
        }
    };
    /**
     * Written by each focus result on the main thread and read by the detect thread before
     * recognising. It stays false until a focus attempt succeeds.
     */
    boolean isFocus = false;
    AutoFocusCallback focusCallback = new AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Log.d("lz", "success==" + success);
            if (success) {
                if (camera != null) {
                    isFocus = true;
                }
            } else {
                if (camera != null) {
                    isFocus = false;
                }

            }

            // Focus is retried every 2 seconds whether or not it succeeded. This keeps isFocus
            // current for the detect thread.
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 2000);
        }
    };
    boolean mIsAutoFocusing = false;
    /**
     * Stays false until the end of the first onResume, which changes how later resumes restart the
     * preview.
     */
    boolean mNeedInitCameraInResume = false;

    /**
     * Hosts the camera surface and the overlay. onLayout relies on the child order set in the
     * constructor: the SurfaceView at index 0 and the info text at index 1.
     */
    private class Preview extends ViewGroup implements SurfaceHolder.Callback {
        private final String TAG = "Preview";
        private SurfaceView mSurfaceView = null;
        private SurfaceHolder mHolder = null;
        private Size mPreviewSize = null;
        private List<Size> mSupportedPreviewSizes = null;
        /**
         * This view's own camera reference. setCamera sets it, and onPause clears it.
         */
        private Camera mCamera = null;
        private DetectView mDetectView = null;
        private TextView mInfoView = null;
        private TextView mCopyRight = null;

        /**
         * The children are added in drawing order, so the overlay and the text views sit above the
         * camera surface.
         */
        public Preview(Context context) {
            super(context);
            mSurfaceView = new SurfaceView(context);
            this.addView(mSurfaceView);

            mInfoView = new TextView(context);
            this.addView(mInfoView);

            mDetectView = new DetectView(context);
            this.addView(mDetectView);

            mCopyRight = new TextView(PreviewActivity.this);
            mCopyRight.setGravity(Gravity.CENTER);
            this.addView(mCopyRight);


            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            mHolder = mSurfaceView.getHolder();
            mHolder.addCallback(this);

        }

        public void setCamera(Camera camera) {
            mCamera = camera;
            // On null the list of sizes is left as it was, and no layout is requested.
            if (mCamera != null) {
                mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
                requestLayout();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // We purposely disregard child measurements because act as a
            // wrapper to a SurfaceView that centers the camera preview instead
            // of stretching it.          
            final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            setMeasuredDimension(width, height);

            if (mSupportedPreviewSizes != null) {
                // The target height is the view width when that is between 721 and 1080, and 720
                // otherwise. So a width of 1080 gives 1080, and widths of 1440 or 720 both give
                // 720.
                int hsize = 0;

                if (width > 720 && width <= 1080) {
                    hsize = width;
                } else {
                    hsize = 720;
                }

                // Height and width are passed as w and h, so the target ratio is the long side
                // over the short side, like the camera's landscape sizes. A 1080x1920 view gives
                // about 1.78.
                mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, height, width, hsize);

            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (changed && getChildCount() > 0) {
                final View child = getChildAt(0);

                final int width = r - l;
                final int height = b - t;

                int previewWidth = width;
                int previewHeight = height;

                // Center the child SurfaceView within the parent.
                if (width * previewHeight > width * previewHeight) {
                    final int scaledChildWidth = previewWidth * height / previewHeight;
                    final int offsetWidth = (width - scaledChildWidth) / 2;
                    child.layout(offsetWidth, 0, offsetWidth + scaledChildWidth, height);
                    mDetectView.layout(offsetWidth, 0, offsetWidth + scaledChildWidth, height);
                } else {
                    final int scaledChildHeight = previewHeight * width / previewWidth;
                    final int offsetHeight = (height - scaledChildHeight) / 2;
                    child.layout(0, offsetHeight, width, offsetHeight + scaledChildHeight);
                    mDetectView.layout(0, offsetHeight, width, offsetHeight + scaledChildHeight);
                }

                View info = getChildAt(1);
                info.layout(l, t, r, b);
                mCopyRight.layout(l, (int) (b - 48 * mDensity), (int) (r - 8 * mDensity), b);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The Surface has been created, tell the camera where to draw.

            try {
                if (mCamera != null) {
                    mCamera.setPreviewDisplay(holder);
                }
            } catch (IOException exception) {
                Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
            }

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Surface will be destroyed when we return, so stop the preview.
            if (mCamera != null) {
                mCamera.stopPreview();
            }

        }


        /**
         * The first pass keeps only sizes within 0.2 of the target ratio and within 0.02 of 1.77,
         * and picks the one whose height is closest to hsize. For target 1.78 and hsize 1080,
         * 1920x1080 wins with a difference of 0, and 1440x1080 is skipped. If the first pass finds
         * nothing, the second pass ignores ratio. A null list returns null.
         */
        private Size getOptimalPreviewSize(List<Size> sizes, int w, int h, int hsize) {
            final double ASPECT_TOLERANCE = 0.2;
            double targetRatio = (double) w / h;
            if (sizes == null) return null;

            Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;

            int targetHeight = hsize;

            // Try to find an size match aspect ratio and size
            for (Size size : sizes) {
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    if (Math.abs(ratio - 1.77f) < 0.02) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }

            // Cannot find the one match the aspect ratio, ignore the requirement
            if (optimalSize == null) {
                minDiff = Double.MAX_VALUE;
                for (Size size : sizes) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }
            return optimalSize;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // Now that the size is known, set up the camera parameters and begin
            // the preview.
            if (mCamera != null) {
                // mPreviewSize comes from onMeasure, and the w and h arguments are not used. NV21
                // is the format that YuvImage in showResult is built for.
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                parameters.setPreviewFormat(ImageFormat.NV21);
                requestLayout();
                // The overlay needs the preview size to compute its camera scale in onDraw.
                mDetectView.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                mCamera.setParameters(parameters);
                mCamera.startPreview();
            }

        }

        public void showBorder(int border[], boolean isMatch) {
            // This is called from the detect thread. DetectView uses postInvalidate, which may be
            // called from any thread.
            mDetectView.showBorder(border, isMatch);
        }

    }

    /**
     * Dims everything outside the guide rectangle and draws an L-shaped bracket at each of its
     * corners. The brackets use one colour when the border matches and another when it does not.
     */
    private class DetectView extends View {
        private Paint paint = null;
        private int border[] = null;
        private int previewWidth;
        private int previewHeight;

        private String result = null;
        private boolean match = false;
        private int mColorNormal = 0xff01d2ff;
        private int mColorMatch = 0xff2a7df3;

        float mRadius = 12;
        int mRectWidth = 9;

        Path mClipPath = new Path();
        RectF mClipRect = new RectF();

        float cornerSize = 30;
        float cornerStrokeWidth = 8;
        /**
         * The clip is built on the first onDraw, when the view has its size, and it is not rebuilt
         * after that.
         */
        boolean boolUpdateClip = true;

        public DetectView(Context context) {
            super(context);
            paint = new Paint();
            paint.setColor(0xffff0000);
        }

        public void showBorder(int border[], boolean match) {
            this.border = border;
            this.match = match;
            postInvalidate();
        }

        public void setPreviewSize(int width, int height) {
            previewWidth = width;
            previewHeight = height;
        }

        /**
         * Scales the corner size and stroke by density and rebuilds the guide path. The guide
         * comes from getPositionWithArea in view pixels, and it uses the same proportions as the
         * detection area so both cover the same part of the picture.
         */
        public void upateClipRegion(float cam_scaleX, float cam_scaleY) {
            float dp = getResources().getDisplayMetrics().density;
            mRadius = 0;
            mRectWidth = (int) (9 * dp);


            // Canvas.clipPath is not supported with hardware acceleration on older releases, so
            // the view draws in a software layer.
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            cornerSize = 30 * dp;
            cornerStrokeWidth = dp * 4;

            // For a 1080x1920 view with isVertical false: left 135, right 945, top about 305,
            // bottom about 1615. The scale arguments only matter in the portrait branch.
            Map<String, Float> area = getPositionWithArea(getWidth(), getHeight(), cam_scaleX, cam_scaleY);

            float x0 = area.get("left"), x1 = area.get("right");
            float y0 = area.get("top"), y1 = area.get("bottom");
            mClipPath.reset();
            mClipRect.set(x0, y0, x1, y1);
            mClipPath.addRoundRect(mClipRect, mRadius, mRadius, Path.Direction.CW);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // The preview buffer is landscape, so the view's width is divided by the preview
            // height. A 1080-wide view over a 1920x1080 preview gives 1.0.
            float cam_scaleX = (float) getWidth() / previewHeight;
            float cam_scaleY = (float) getHeight() / previewWidth;

            if (boolUpdateClip) {
                upateClipRegion(cam_scaleX, cam_scaleY);
                boolUpdateClip = false;
            }


            canvas.save();
            // DIFFERENCE confines the grey fill to everything outside the guide, which leaves the
            // card area undimmed.
            canvas.clipPath(mClipPath, Region.Op.DIFFERENCE);

            canvas.drawColor(0xaa666666);

            canvas.drawRoundRect(mClipRect, mRadius, mRadius, paint);
            canvas.restore();

            if (match) {
                paint.setColor(mColorMatch);
            } else {
                paint.setColor(mColorNormal);
            }

            // Each bracket is two lines of length size. Every line is inset by half the stroke so
            // it stays inside the rectangle. With density 3, that is 90 px arms drawn with a 12 px
            // stroke.
            float size = this.cornerSize;
            float stroke = this.cornerStrokeWidth;
            paint.setStrokeWidth(stroke);

            canvas.drawLine(mClipRect.left, mClipRect.top + stroke / 2, mClipRect.left + size + stroke / 2, mClipRect.top + stroke / 2, paint);
            canvas.drawLine(mClipRect.left + stroke / 2, mClipRect.top + stroke / 2, mClipRect.left + stroke / 2, mClipRect.top + size + stroke / 2, paint);

            canvas.drawLine(mClipRect.right - size - stroke / 2, mClipRect.top + stroke / 2, mClipRect.right, mClipRect.top + stroke / 2, paint);
            canvas.drawLine(mClipRect.right - stroke / 2, mClipRect.top + stroke / 2, mClipRect.right - stroke / 2, mClipRect.top + size + stroke / 2, paint);

            canvas.drawLine(mClipRect.right - size - stroke / 2, mClipRect.bottom - stroke / 2, mClipRect.right, mClipRect.bottom - stroke / 2, paint);
            canvas.drawLine(mClipRect.right - stroke / 2, mClipRect.bottom - size - stroke / 2, mClipRect.right - stroke / 2, mClipRect.bottom - stroke / 2, paint);


            canvas.drawLine(mClipRect.left, mClipRect.bottom - stroke / 2, mClipRect.left + size + stroke / 2, mClipRect.bottom - stroke / 2, paint);
            canvas.drawLine(mClipRect.left + stroke / 2, mClipRect.bottom - size - stroke / 2, mClipRect.left + stroke / 2, mClipRect.bottom - stroke / 2, paint);
        }
    }

    /**
     * Builds the guide rectangle under the keys "left", "right", "top" and "bottom". In the
     * portrait branch the margins are 1/16 of the width, the top is 200 times cam_scaleY and the
     * height is 0.618 of the rectangle's width. In the other branch the margins are 1/8 of the
     * width, and the height is the rectangle's width divided by 0.618, centred vertically.
     */
    public Map<String, Float> getPositionWithArea(int width, int height,
                                                  float cam_scaleX, float cam_scaleY) {
        float fxStart, fxStop, fyStart, fyStop;
        if (isVertical) {//竖屏幕
            fxStart = width * 0.0625f;
            fxStop = width - fxStart;

            fyStart = 200 * cam_scaleY;
            fyStop = (fxStop - fxStart) * 0.618f + fyStart;
        } else {//横屏幕
            fxStart = width * 0.125f;
            fxStop = width - fxStart;

            fyStart = (height - (fxStop - fxStart) / 0.618f) / 2;
            fyStop = height - fyStart;
        }
        Map<String, Float> area = new HashMap<String, Float>();
        area.put("left", fxStart);
        area.put("right", fxStop);
        area.put("top", fyStart);
        area.put("bottom", fyStop);
        return area;

    }

    public boolean isSupported(String value, List<String> supported) {
        // A null list is treated as "not supported".
        return supported == null ? false : supported.indexOf(value) >= 0;
    }

    /**
     * Runs on the main thread. If the call throws, the error is logged and no retry is posted,
     * because retries come only from focusCallback.
     */
    private void autoFocus() {
        if (mCamera != null) {
            try {
                mCamera.autoFocus(focusCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parent for the tips view. onCreate sets it before the first changeTipsView.
     */
    RelativeLayout rootView;

    long voiceStart, voiceEnd;

    int continue_match_time = 0;
    int continue_match_time_smaller = 0;
    int continue_match_time_bigger = 0;

    /**
     * Chooses the branch in getPositionWithArea and changeTipsView. It starts false.
     */
    boolean isVertical = false;
    int topMarginValue = 0;
    /**
     * Initially the "EXTRA_KEY_TIPS" extra, shown by the tips view and posted again by the detect
     * thread.
     */
    private String tipText;

    void addTipsView(String tips) {
        changeTipsView(tips);
    }

    TextView tips = null;
    boolean mHasAddTips = false;

    /**
     * The first call creates the TextView and adds it to rootView. Every later call only changes
     * its text.
     */
    void changeTipsView(String tips) {
        if (mHasAddTips) {
            this.tips.setText(tips);
        } else {
            this.tips = new TextView(this);
            this.tips.setTextSize(16);
            this.tips.setTextColor(0xffffffff);

            this.tips.setText(tips);
            RelativeLayout.LayoutParams params;
            if (isVertical || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                this.tips.setGravity(Gravity.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                // topMarginValue starts at 0, so this puts the text 32dp above the top of the
                // parent.
                params.topMargin = (int) (topMarginValue - getResources().getDisplayMetrics().density * 32);
            } else {

                int width = getResources().getDisplayMetrics().widthPixels;
                float marginRight = 20 * getResources().getDisplayMetrics().density;

                params = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The view is as wide as the screen, and the negative margin pushes its centre to
                // 20dp from the right edge. After the 90-degree rotation about that centre, the
                // text runs down the right side. For example, with width 1080 and density 3 the
                // margin is 60 - 540 = -480.
                params.rightMargin = (int) marginRight - width / 2;
                this.tips.setRotation(90);
                this.tips.setGravity(Gravity.CENTER);
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            }

            rootView.addView(this.tips, params);


            // The flag makes sure later calls update this one view instead of adding another.
            mHasAddTips = true;
        }


    }

}
