/*
 * Runs a full-screen camera screen that shoots or imports a series of photos for one registration
 * and task, and returns their paths as JSON when it closes. onCreate reads the intent extras and
 * counts images already on disk. It then wires the buttons and checkboxes to the shared
 * CameraInterface2 instance and to stored preferences. Shots are not saved in takePicture; a
 * MessageEvent carrying an image path reaches onEvent, and saveCameraBitmap stores numbered large
 * and small copies and appends an entry to jsonArray. Pinch gestures zoom, a single tap focuses,
 * and the volume keys also shoot; returnUpLoadState packs jsonArray into the result and finishes.
 */
package com.zenterex.yipeitong.camera2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.zenterex.yipeitong.Bean.MessageEvent;
import com.zenterex.yipeitong.R;
import com.zenterex.yipeitong.Views.FocusImageView;
import com.zenterex.yipeitong.utils.DisplayUtil;
import com.zenterex.yipeitong.utils.ImageUtil;
import com.zenterex.yipeitong.SharedPreferencesUtils;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZhongYinContinuityCameraActivity extends Activity {
    private static final String TAG = "yanzi";
    ImageButton shutterBtn;
    /**
     * Replaced in initViewParams by the screen ratio from DisplayUtil, which switchCamera then
     * passes to doStartPreview.
     */
    float previewRate = 1.333f;
    CameraSurfaceView2 surfaceView = null;
    CheckBox focusSoundCheckBox;
    CheckBox isOpenFlashLmbpCheckBox;
    LinearLayout returnLL;
    ImageView switchCameraImg;
    /**
     * Running number for saved images, seeded by checkFile from the files already in the bigImg
     * folder, so that new images continue the numbering: with 3 existing files the next image is
     * number 4.
     */
    int picCount;
    String registId;
    String taskId;

    private SeekBar mZoomSeekBar;
    private FocusImageView mFocusImageView;

    //选择图片
    private int REQUEST_IMAGE = 0;
    LinearLayout xiangcheLL;
    CheckBox pixelSelectorCheckBox;
    boolean isBigPhoto = true;
    /**
     * Paths from the last image pick; handed back to the selector as its preselection and used in
     * onActivityResult to skip images already saved.
     */
    private ArrayList<String> mSelectPath;
    /**
     * Base folder on external storage; each task gets a registId_taskId folder under it holding
     * bigImg and smallImg.
     */
    private String Paths= Environment.getExternalStorageDirectory()+"/dssp/";
    /**
     * One object per saved image, in save order; sent back whole by returnUpLoadState.
     */
    JSONArray jsonArray = new JSONArray();
    private String strRegistNo = "";
    private String strLicenseNo = "";
    private String strSendName = "";
    private String strLoginName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Log.e(TAG,"strLoginName开启");
        setContentView(R.layout.activity_camera2);
        // Registration must be in place for onEvent to receive image paths; it is undone in
        // onDestroy.
        EventBus.getDefault().register(this);
        initUI();
        initViewParams();
        initData();
        CameraInterface2.getInstance();
        CameraInterface2.setActivity(this);
        // BtnListeners keeps no state and dispatches on the view id, so a fresh instance per view
        // behaves the same as a shared one.
        shutterBtn.setOnClickListener(new BtnListeners());
        returnLL.setOnClickListener(new BtnListeners());
        xiangcheLL.setOnClickListener(new BtnListeners());

        switchCameraImg.setOnClickListener(new BtnListeners());
        // Applies the focus sound flag to the camera at once and stores it, so that initUI
        // restores it on the next start; the stored true value is read back there as sound on.
        focusSoundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    CameraInterface2.getInstance().mFocusSoundOn=true;
                    SharedPreferencesUtils.setParam(ZhongYinContinuityCameraActivity.this,"isMute",true);
                }else {
                    SharedPreferencesUtils.setParam(ZhongYinContinuityCameraActivity.this,"isMute",false);
                    CameraInterface2.getInstance().mFocusSoundOn=false;
                }
            }
        });
        // initUI restores this checkbox before the listener is attached, so that restore does not
        // call setFlashMode; only later user taps reach the camera.
        isOpenFlashLmbpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    CameraInterface2.getInstance().setFlashMode(true);
                    SharedPreferencesUtils.setParam(ZhongYinContinuityCameraActivity.this,"isOpenFlashLmbp",true);
                }else {
                    CameraInterface2.getInstance().setFlashMode(false);
                    SharedPreferencesUtils.setParam(ZhongYinContinuityCameraActivity.this,"isOpenFlashLmbp",false);
                }
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume so the zoom bar's range matches the camera's current maximum.
        mZoomSeekBar.setMax(CameraInterface2.getInstance().getMaxZoom());
    }
    private void initData() {
        // The starting intent must carry extras; registId and taskId together name the task folder
        // used for every saved image.
        Bundle extras = getIntent().getExtras();
        registId = extras.getString("registId");
        taskId = extras.getString("taskId");
        strRegistNo = extras.getString("registNo");
        strLicenseNo = extras.getString("licenseNo");
        strSendName = extras.getString("sendName");
        strLoginName = extras.getString("loginName");
        Log.e(TAG, "strLoginName" + extras.toString());
        // Must run after registId and taskId are read, because the folder path is built from them.
        checkFile();
    }

    private void checkFile() {
        // For registId R1 and taskId T2 this is Paths + R1_T2/bigImg; if the folder does not
        // exist, picCount stays 0 and the first image becomes 1.jpg.
        String path = Paths+ registId+"_"+taskId+"/bigImg";
        File file = new File(path);
        if(file.exists()){
            picCount = file.list().length;
        }
    }
    private void switchCamera() {
        // Toggles between camera ids 0 and 1 (0 becomes 1, 1 becomes 0) and stores the choice
        // under newId.
        int newId = (CameraInterface2.getInstance().getCameraId() + 1) % 2;
        SharedPreferencesUtils.setParam(this,"newId",newId);
        // The current camera is stopped before the other is opened, and the preview restarts on
        // the same surface at its current size.
        CameraInterface2.getInstance().doStopCamera();
        CameraInterface2.getInstance().doOpenCamera(null,newId);
        CameraInterface2.getInstance().doStartPreview(surfaceView.getSurfaceHolder(), previewRate,surfaceView.getWidth(),surfaceView.getHeight());
    }
    private void initUI() {
        mZoomSeekBar=(SeekBar)findViewById(R.id.zoomSeekBar);
        returnLL=(LinearLayout)findViewById(R.id.return_ll);
        surfaceView = (CameraSurfaceView2)findViewById(R.id.camera_surfaceview);
        shutterBtn = (ImageButton)findViewById(R.id.btn_shutter);
        mFocusImageView=(FocusImageView)findViewById(R.id.focusImageView);
        xiangcheLL=(LinearLayout)findViewById(R.id.xiangche_ll);
        pixelSelectorCheckBox=(CheckBox)findViewById(R.id.piexlSelctorCb);
        pixelSelectorCheckBox.setVisibility(View.GONE);
        switchCameraImg = (ImageView) findViewById(R.id.switch_camera);
        focusSoundCheckBox = (CheckBox) findViewById(R.id.mute_cb);
        // The focus sound defaults to on when nothing is stored. Flash defaults to off.
        boolean focusSoundOn = (boolean) SharedPreferencesUtils.getParam(this,"isMute",true);
        if(focusSoundOn){
            focusSoundCheckBox.setChecked(true);
            CameraInterface2.getInstance().mFocusSoundOn=true;
        }else {
            focusSoundCheckBox.setChecked(false);
            CameraInterface2.getInstance().mFocusSoundOn=false;
        }
        isOpenFlashLmbpCheckBox = (CheckBox) findViewById(R.id.flash_lamp_cb);
        boolean isOpenFlashLmbp = (boolean) SharedPreferencesUtils.getParam(this,"isOpenFlashLmbp",false);;
        isOpenFlashLmbpCheckBox.setChecked(isOpenFlashLmbp);
    }

    private void initViewParams() {
        // Sizes the preview surface to the full screen resolution.
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        Point p = DisplayUtil.getScreenMetrics(this);//获取分辨率
        params.width = p.x;
        params.height = p.y;

        previewRate = DisplayUtil.getScreenRate(this); //默认全屏的比例预览
        surfaceView.setLayoutParams(params);
    }

    /**
     * Both the back key and the return button end here; success is always the string true, only
     * the message differs, and Array carries every saved image entry.
     */
    private void returnUpLoadState(String message) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        JSONObject resultObject = new JSONObject();
        try {
            resultObject.put("success", "true");
            resultObject.put("message", message);
            resultObject.put("Array", jsonArray);
        } catch (JSONException e) {
            // A JSON failure is only logged; the result is still set and the activity still
            // finishes.
            e.printStackTrace();
        }

        bundle.putString("result", resultObject.toString());
        Logger.e(resultObject.toString());
        intent.putExtras(bundle);
        // RESULT_OK is sent even on back, so the caller tells a cancel from a finish by the
        // message and gets the images saved so far in both cases.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour so the collected images are always returned.
        returnUpLoadState("取消拍照");
    }

    private class BtnListeners implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_shutter) {
                takePicture();
            } else if (id == R.id.return_ll) {
                returnUpLoadState("成功");
            } else if (id == R.id.switch_camera) {
                switchCamera();
            } else if (id == R.id.xiangche_ll) {
                // Opens the picker without its camera tile, allowing up to 20 images and
                // preselecting the previous pick; the answer arrives in onActivityResult under
                // REQUEST_IMAGE.
                MultiImageSelector selector = MultiImageSelector.create(ZhongYinContinuityCameraActivity.this)
                        .showCamera(false)
                        .count(20)
                        .single()
                        .multi()
                        .origin(mSelectPath);
                selector.start(ZhongYinContinuityCameraActivity.this, REQUEST_IMAGE);
            }
        }
    }
    private void takePicture() {
        try {
            // Passes the case fields to the camera; nothing is saved here, only when a
            // MessageEvent later reaches onEvent. Exceptions are logged, so a failed shot leaves
            // the screen open.
            CameraInterface2.getInstance().doTakePicture(strRegistNo, strLicenseNo, strSendName,strLoginName,false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only when registration is still active.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
    /**
     * Runs on the main thread, as does onActivityResult, so picCount and jsonArray are only
     * changed on that thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent messageEvent) {
        Log.e(TAG, "EVEBTBUS被调用");
        saveCameraBitmap(messageEvent.getMessage());
    }

    private void saveCameraBitmap(String imgPath) {
        // Both the full image and a 100 by 100 thumbnail must decode; if either fails, nothing is
        // saved and picCount is unchanged.
        Bitmap bigBm = BitmapFactory.decodeFile(imgPath);
        Bitmap smallBm = ImageUtil.getImageThumbnail(imgPath, 100, 100);
        if (bigBm != null && smallBm !=null) {
            // Incremented before saving, so with picCount at 3 both copies are saved as number 4.
            picCount++;
            ImageUtil.saveContinuityCameraBitmap(bigBm, registId+"_"+taskId+"/bigImg", picCount);
            ImageUtil.saveContinuityCameraBitmap(smallBm, registId + "_" + taskId + "/smallImg", picCount);
            long dataTake = System.currentTimeMillis();// 毫秒时间戳
            JSONObject itemObject = new JSONObject();

            try {
                /**返回值为图片路径*/
                itemObject.put("bigImgPath", Paths +registId+"_"+taskId+"/bigImg/"+picCount+".jpg");
                itemObject.put("smallImgPath", Paths +registId+"_"+taskId+"/smallImg/"+picCount+".jpg");
                // Milliseconds at the moment of saving, not of capture.
                itemObject.put("dataTake", dataTake);
                // Dimensions of the decoded full-size image.
                itemObject.put("width", bigBm.getWidth());
                itemObject.put("height", bigBm.getHeight());
                // The location fields are fixed strings, the same for every entry.
                itemObject.put("latitude", "23.390729");
                itemObject.put("longitude", "116.726988");
                itemObject.put("address", "某省某市某区某路1号");
                // Appended only when every put succeeded; if one throws, the files are already
                // saved and numbered but have no entry in the result.
                jsonArray.put(itemObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Either volume key shoots and consumes the event so the volume does not change; mute is
        // consumed with no action, and the headset key falls through to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                takePicture();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                takePicture();
                return true;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    /**
     * Finger spacing at the last applied zoom step; pinch offsets are measured from here.
     */
    private float startDis;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without adding items leaves the menu empty.
        return true;
    }

    // 取（多点触屏时的）两点间距离
    private static float getFingerSpacing(MotionEvent event) {
        // Reads pointers 0 and 1, so callers must ensure at least two pointers are down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private float oldDist = 1f;
    /**
     * Records whether the current gesture became a pinch; reset on every first touch so a plain
     * tap is not read as a zoom.
     */
    private int mode = MODE_INIT;
    private static final int MODE_INIT = 0;
    private static final int MODE_ZOOM = 1;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer index so secondary finger down events match
        // ACTION_POINTER_DOWN.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = MODE_INIT;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if(mZoomSeekBar==null){
                    return true;
                }
                mZoomSeekBar.setVisibility(View.VISIBLE);
                // The range is refreshed at each pinch start, as the camera may have changed since
                // onResume.
                mZoomSeekBar.setMax(CameraInterface2.getInstance().getMaxZoom());
                mode = MODE_ZOOM;
                startDis = getFingerSpacing(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_ZOOM) {
                    // The spacing helper needs two pointers, so moves after a finger lifts are
                    // ignored.
                    if (event.getPointerCount() < 2) return true;
                    float newDist = getFingerSpacing(event);
                    // 每移动10f放大缩小一个等级
                    int offset = (int)((newDist - startDis) / 10f);
                    if (offset >= 1 || offset <= -1) {
                        int zoom = CameraInterface2.getInstance().getZoom() + offset;
                        if (zoom > CameraInterface2.getInstance().getMaxZoom())
                            zoom = CameraInterface2.getInstance().getMaxZoom();
                        if (zoom < 0)
                            zoom = 0;
                        CameraInterface2.getInstance().setZoom(zoom);
                        mZoomSeekBar.setProgress(zoom);
                        // Resetting the baseline after each step keeps one spread from being
                        // counted twice.
                        startDis = newDist;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                Log.e(TAG, "mode= " + mode);
                // A gesture that never had a second finger counts as a tap and focuses at the lift
                // point.
                if (mode != MODE_ZOOM) {
                    // 设置聚焦
                    Point point = new Point((int) event.getX(), (int) event.getY());
                    CameraInterface2.getInstance().onCameraFocus(point, false ,mFocusImageView);
                }else{
                    // Hides the zoom bar two seconds after a pinch ends; the timer thread posts
                    // the view change to the UI thread and cancels itself after its single run.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask(){
                        public void run() {
                            ZhongYinContinuityCameraActivity.this.runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    mZoomSeekBar.setVisibility(View.GONE);
                                }

                            });
                            timer.cancel();
                        }
                    }, 2000);
                }
                break;
        }
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick from this screen's own request is handled.
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {

            // 获取选择的图片
            ArrayList<String> saved = mSelectPath;
            // The returned intent must carry select_result, which becomes the new preselection for
            // the next pick.
            mSelectPath = data.getStringArrayListExtra("select_result");

            for (String p : mSelectPath) {
                // Picked images go through the same save path as camera shots, so they are
                // numbered and listed the same way. Those saved from an earlier pick come back
                // preselected and are not saved again.
                if (saved == null || !saved.contains(p))
                    saveCameraBitmap(p);
            }

        }
    }


}
