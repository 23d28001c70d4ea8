/*
 * Runs a full-screen camera screen that takes photos, or imports them from the gallery, into a
 * per-task folder under external storage, caps how many may be added, and returns a JSON summary
 * to the caller. onCreate reads the intent, sets up the window, registers with EventBus and wires
 * the controls to the CameraInterface2 singleton. initData then loads preferences and extras, and
 * checkFile counts the images already on disk to set the limits. Images arrive as MessageEvent
 * paths in onEvent or as gallery picks in onActivityResult; both go through saveCameraBitmap,
 * which appends to the shared jsonArray. returnUpLoadState later turns that array into the
 * activity result and finishes.
 */
package com.zenterex.yipeitong.camera2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.zenterex.yipeitong.Bean.MessageEvent;
import com.zenterex.yipeitong.R;
import com.zenterex.yipeitong.Views.FocusImageView;
import com.zenterex.yipeitong.service.BDLocationService;
import com.zenterex.yipeitong.utils.DisplayUtil;
import com.zenterex.yipeitong.utils.ImageUtil;
import com.zenterex.yipeitong.SharedPreferencesUtils;
import com.zenterex.yipeitong.utils.WaterUtils;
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

public class ContinuityCameraActivity extends Activity {
    final private static String TAG = "ContinuityCameraActivit";

    CameraSurfaceView2 surfaceView = null;

    ImageButton shutterBtn;
    CheckBox pixelSelectorCheckBox, focusSoundCheckBox, isOpenFlashLmbpCheckBox;
    ImageView switchCameraImg;
    /**
     * Starts at 4:3 and is replaced by the screen ratio once the layout is posted in
     * initViewParams; switchCamera passes it to doStartPreview when restarting the preview.
     */
    float previewRate = 1.333f;
    /**
     * True scales saved images to 960x1280 and false to 600x800 in saveCameraBitmap; the pixel
     * checkbox sets it to false when checked.
     */
    boolean isBigPhoto = true;
    /**
     * Request code for the gallery picker; onActivityResult handles only results carrying this
     * code.
     */
    private int REQUEST_IMAGE = 0;
    boolean isSingleShot;
    String singleShotName;

    /**
     * Number of images this session may still add, set by checkFile from maxCount minus what is
     * already on disk or still unuploaded.
     */
    int canTakeCount;
    /**
     * Images in the remark's folder and its paired ocr/doc folder, plus those added this session;
     * the cap only applies when remarkType is "ocr" or "doc".
     */
    int ocrCount;
    int ocrMaxCount = 250;

    boolean isOpenAlum = true;

    /**
     * Starts as the file count of the remark's bigImg folder and is raised before each continuous
     * save, so it numbers the next file; with 3 existing files the next one is saved as 4.
     */
    int picCount;
    /**
     * Images taken or picked in this session; it is compared with canTakeCount, and a non-zero
     * value makes back or return report "成功" instead of "取消拍照".
     */
    int count = 0;
    int maxCount = 250;
    /**
     * Root of every folder used here, extended as registId_taskId/remark/bigImg or smallImg.
     */
    private String paths = Environment.getExternalStorageDirectory() + "/dssp/";

    String registId, taskId, remark, remarkNumber, remarkType;

    int unUploadedNum;
    boolean isChangeNum;
    ImageView albumImg, returnImg;
    LinearLayout returnLL, xiangcheLL;
    int fileLength;
    String enno;

    private ArrayList<String> mSelectPath;


    /**
     * Holds one object per saved image; saveCameraBitmap appends to it and returnUpLoadState reads
     * it, both synchronized on the activity.
     */
    JSONArray jsonArray = new JSONArray();
    /**
     * These four are overwritten from the intent in onCreate and passed to doTakePicture;
     * getStringExtra yields null for a missing extra, so an absent extra replaces the initial
     * value with null.
     */
    private String strRegistNo = "1";
    private String strLicenseNo = "2";
    private String strSendName = "3";
    private String strLoginName = "4";

    MyOrientationListener myOrientationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The catch only logs before rethrowing, so a failure still ends onCreate.
        try {
            strRegistNo = intent.getStringExtra("registNo");
            strSendName = intent.getStringExtra("sendName");
            strLoginName = intent.getStringExtra("loginName");
            strLicenseNo = intent.getStringExtra("licenseNo");
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            throw e;
        }
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature has to run before setContentView, which comes further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Between Honeycomb and KitKat only the navigation bar is hidden; from KitKat on,
        // immersive sticky mode lets the bars reappear briefly on a swipe and hide again.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }

        setContentView(R.layout.activity_camera2);

        // Registered before any image can arrive, so onEvent receives each MessageEvent; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);

        myOrientationListener = new MyOrientationListener(this);
        CameraInterface2.getInstance();
        CameraInterface2.setActivity(this);
        initUI();
        initViewParams();
        initData();
        // BtnListeners dispatches on the clicked view's id, so each control gets its own instance
        // of the same handler.
        shutterBtn.setOnClickListener(new BtnListeners());
        returnLL.setOnClickListener(new BtnListeners());
        xiangcheLL.setOnClickListener(new BtnListeners());
        switchCameraImg.setOnClickListener(new BtnListeners());
        // A checked box selects the smaller 600x800 size.
        pixelSelectorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isBigPhoto = false;
                } else {
                    isBigPhoto = true;
                }
            }
        });
        // The "isMute" preference stores whether the focus sound is on: checked writes true and
        // turns mFocusSoundOn on.
        focusSoundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    CameraInterface2.getInstance().mFocusSoundOn = true;
                    SharedPreferencesUtils.setParam(ContinuityCameraActivity.this, "isMute", true);
                } else {
                    SharedPreferencesUtils.setParam(ContinuityCameraActivity.this, "isMute", false);
                    CameraInterface2.getInstance().mFocusSoundOn = false;
                }

            }
        });
        // The flash choice is applied to the camera at once and persisted for the next launch.
        isOpenFlashLmbpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    CameraInterface2.getInstance().setFlashMode(true);
                    SharedPreferencesUtils.setParam(ContinuityCameraActivity.this, "isOpenFlashLmbp", true);
                } else {
                    CameraInterface2.getInstance().setFlashMode(false);
                    SharedPreferencesUtils.setParam(ContinuityCameraActivity.this, "isOpenFlashLmbp", false);
                }

            }
        });
        // Pinch zoom calls setProgress, which also fires this listener, so setZoom then runs a
        // second time with the same value.
        mZoomSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    // 放大操作
    private static final int MODE_INIT = 0;
    private static final int MODE_ZOOM = 1;
    /**
     * MODE_ZOOM is set when a second finger lands and cleared on the next first touch; it decides
     * whether lifting a finger focuses or hides the zoom bar.
     */
    private int mode = MODE_INIT;
    /**
     * Finger spacing at the last applied zoom step, compared with the current spacing during
     * ACTION_MOVE.
     */
    private float startDis;
    private SeekBar mZoomSeekBar;
    private FocusImageView mFocusImageView;
    private SensorController mSensorControler;

    // SeekBar的监听事件
    private final SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar arg0) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {

        }

        // Progress maps one to one onto the camera zoom level; the maximum comes from getMaxZoom
        // in onResume and on pinch start.
        @Override
        public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
            CameraInterface2.getInstance().setZoom(progress);
        }
    };


    /**
     * Has to run after setContentView; every view field used by the listeners and rotateAnim is
     * filled here.
     */
    private void initUI() {
        mZoomSeekBar = (SeekBar) findViewById(R.id.zoomSeekBar);
        returnImg = (ImageView) findViewById(R.id.return_img);
        albumImg = (ImageView) findViewById(R.id.xiangche_img);
        mFocusImageView = (FocusImageView) findViewById(R.id.focusImageView);

        returnLL = (LinearLayout) findViewById(R.id.return_ll);
        surfaceView = (CameraSurfaceView2) findViewById(R.id.camera_surfaceview);

        shutterBtn = (ImageButton) findViewById(R.id.btn_shutter);
        xiangcheLL = (LinearLayout) findViewById(R.id.xiangche_ll);
        pixelSelectorCheckBox = (CheckBox) findViewById(R.id.piexlSelctorCb);
        switchCameraImg = (ImageView) findViewById(R.id.switch_camera);
        focusSoundCheckBox = (CheckBox) findViewById(R.id.mute_cb);
        isOpenFlashLmbpCheckBox = (CheckBox) findViewById(R.id.flash_lamp_cb);
    }

    private void initViewParams() {
        // Posting to the decor view defers the work until after the first layout pass, so getWidth
        // and getHeight return real sizes instead of 0.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = surfaceView.getLayoutParams();

                DisplayUtil.getScreenMetrics(ContinuityCameraActivity.this);
                params.width = getWindow().getDecorView().getWidth();
                params.height = getWindow().getDecorView().getHeight();
                previewRate = DisplayUtil.getScreenRate(ContinuityCameraActivity.this); //预览页面长宽比（即本身尺寸）
                surfaceView.setLayoutParams(params);

            }
        });
    }

    private void initData() {
        // The focus sound defaults to on and the flash lamp to off when no preference is stored yet.
        boolean focusSoundOn = (boolean) SharedPreferencesUtils.getParam(this, "isMute", true);
        // setChecked fires the listener set in onCreate only when the state actually changes, so
        // the stored value reaches CameraInterface2 through that listener only in that case.
        focusSoundCheckBox.setChecked(focusSoundOn);
        boolean isOpenFlash = (boolean) SharedPreferencesUtils.getParam(this, "isOpenFlashLmbp", false);
        isOpenFlashLmbpCheckBox.setChecked(isOpenFlash);
        // The extras bundle and the "remark" string are required: remark is used with contains
        // here and in checkFile without a null check.
        Bundle extras = getIntent().getExtras();
        registId = extras.getString("registId");
        taskId = extras.getString("taskId");
        remark = extras.getString("remark");
        enno = extras.getString("enno");
        isChangeNum = extras.getBoolean("isChangeNum");
        unUploadedNum = extras.getInt("unUploadedNum");
        isOpenAlum = extras.getBoolean("isOpenAlum");
        isSingleShot = extras.getBoolean("isSingleShot");
        singleShotName = extras.getString("singleShotName");
        Logger.e("是否重置照片数----" + isChangeNum);
        Logger.e("是否显示相册按钮----" + isOpenAlum);
        Logger.e("是否单拍----" + isSingleShot);
        if (!isOpenAlum) {
            xiangcheLL.setVisibility(View.GONE);
        }

        // isBigPhoto already starts true, so this keeps the 960x1280 size for doc folders; the
        // pixel checkbox can still change it afterwards.
        if (remark.contains("_doc"))
            isBigPhoto = true;
        checkFile();
    }

    //检测文件夹并命名
    private void checkFile() {
        // Sets picCount, canTakeCount and ocrCount from the files on disk. A remark such as
        // "12_ocr" is split into remarkNumber "12" and remarkType "ocr"; without an underscore
        // both stay null and the ocr/doc checks below never match.
        String registIdPath = paths + registId + "_" + taskId;
        String remarkIdPath = paths + registId + "_" + taskId + "/" + remark + "/bigImg";
        if (remark.contains("_")) {
            String[] split = remark.split("_");
            remarkNumber = split[0];
            remarkType = split[1];
        }

        File file = new File(registIdPath);
        File remarkFile = new File(remarkIdPath);
        file.getAbsolutePath();
        file.isDirectory();
        // picCount counts only the current remark's bigImg entries.
        if (remarkFile.exists()) {
            String[] list = remarkFile.list();
            if (list != null) {
                picCount = list.length;
            }
        }

        // With no task folder yet, the full maxCount of 250 may be taken.
        if (!file.exists()) {
            canTakeCount = maxCount;
        } else {
            // When the ids join to "quick_task", only the current remark's bigImg counts.
            // Otherwise the bigImg folders of every remark under the task are summed: remarks
            // holding 3 and 5 images give fileLength 8 and canTakeCount 242.
            if (("quick_task").equals(registId + "_" + taskId)) {
                File remarkPath = new File(registIdPath + "/" + remark + "/bigImg");
                int remarkPicNum = 0;
                if (remarkPath.exists()) {
                    String[] list = remarkPath.list();
                    if (list != null) {
                        remarkPicNum = list.length;
                    }
                }
                fileLength = remarkPicNum;
            } else {
                File[] arrays = file.listFiles();//取得文件目录大图文件数
                int imgRealNumber = 0;
                for (int i = 0; i < arrays.length; i++) {
                    File file2 = new File(arrays[i].getAbsolutePath() + "/bigImg");
                    String[] list2 = file2.list();
                    if (list2 != null)
                        imgRealNumber += list2.length;

                }
                fileLength = imgRealNumber;
            }

            // With isChangeNum the caller's unUploadedNum replaces the disk count: unUploadedNum
            // 10 gives canTakeCount 240.
            if (isChangeNum) {
                canTakeCount = maxCount - unUploadedNum;
            } else {
                canTakeCount = maxCount - fileLength;
            }

        }
        // The remark's own folder always counts; for "12_ocr" the "12_doc" folder is added too,
        // and the reverse for doc, so both folders share the 250 cap.
        checkOCRFile(remark);
        if ("ocr".equals(remarkType))
            checkOCRFile(remarkNumber + "_doc");
        else if ("doc".equals(remarkType))
            checkOCRFile(remarkNumber + "_ocr");
        Log.e(TAG, "canTakeCount------" + canTakeCount);
    }


    // 计算单图类型文件夹中照片的数量
    private void checkOCRFile(String type) {
        // Adds the number of entries in the given folder's bigImg directory to ocrCount; a folder
        // that does not exist adds nothing.
        String picNumberPath = paths + registId + "_" + taskId + "/" + type + "/bigImg";

        File file = new File(picNumberPath);
        //查看文件目录是否存在
        if (file.exists()) {
            String[] list = file.list();
            ocrCount += list.length;

        }

    }

    private void switchCamera() {
        // Camera ids alternate between 0 and 1: (id + 1) % 2 turns 1 into 0. The choice is stored
        // under "newId" before the camera is stopped, reopened and its preview restarted on the
        // same surface.
        int newId = CameraInterface2.getInstance().getCameraId();
        newId++;
        newId = newId % 2;
        SharedPreferencesUtils.setParam(this, "newId", newId);
        CameraInterface2.getInstance().doStopCamera();
        CameraInterface2.getInstance().doOpenCamera(null, newId);
        CameraInterface2.getInstance().doStartPreview(surfaceView.getSurfaceHolder(), previewRate, surfaceView.getWidth(), surfaceView.getHeight());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The orientation sensor is listened to only between onStart and onStop.
        myOrientationListener.enable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The zoom bar's range is refreshed on every resume; the autofocus three seconds later
        // runs on the Timer's thread, not the UI thread.
        mZoomSeekBar.setMax(CameraInterface2.getInstance().getMaxZoom());
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                CameraInterface2.getInstance().autoFocus(); // 执行
            }
        }, 3000);

    }

    @Override
    protected void onStop() {
        super.onStop();
        myOrientationListener.disable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    // 图库选择
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult", "continuity-> resultCode: " + resultCode);
        // Each picked path is saved on its own thread. Because saveCameraBitmap is synchronized,
        // the saves run one at a time, but their order in jsonArray is not tied to the selection
        // order. count and ocrCount rise here at once, before any save finishes.
        if (requestCode == REQUEST_IMAGE) {
            if (resultCode == RESULT_OK) {
                mSelectPath = data.getStringArrayListExtra("select_result");
                for (final String p : mSelectPath) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            saveCameraBitmap(p, true);
                        }
                    }).start();
                    count++;
                    if ("ocr".equals(remarkType) || "doc".equals(remarkType)) {
                        ocrCount++;
                    }
                }
            }
        }
        // The single-shot result is built 1000 ms later; a save still running then is waited for.
        if (isSingleShot && mSelectPath != null) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    returnUpLoadState("成功");
                }
            }, 1000);
        }
    }

    /**
     * "成功" and "取消拍照" return RESULT_OK with the JSON; any other message returns RESULT_CANCELED
     * without data, as does single-shot with no image saved. Single-shot returns only the first
     * array entry, continuous mode returns the whole array. Synchronized with saveCameraBitmap, so
     * the array is not read while a gallery save appends to it.
     */
    private synchronized void returnUpLoadState(String message) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("success", "true");
            jsonObject.put("message", message);
            if (isSingleShot) {
                // JSONArray.get throws JSONException on an empty array; the catch then leaves
                // "result" unset, and the has check below turns that into RESULT_CANCELED.
                jsonObject.put("result", jsonArray.get(0));
                bundle.putString("result", jsonObject.toString());
            } else {
                jsonObject.put("result", jsonArray);
                bundle.putString("result", jsonObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtras(bundle);
        Log.e(TAG, jsonObject.toString());
        if ((!message.equals("成功") && !message.equals("取消拍照")) || !jsonObject.has("result"))
            setResult(RESULT_CANCELED);
        else
            setResult(RESULT_OK, intent);

        // The stored camera id is reset to 0 whatever the outcome, before the activity finishes.
        SharedPreferencesUtils.setParam(this, "newId", 0);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the return button: "成功" once anything was added this session,
        // otherwise "取消拍照".
        if (count > 0) {
            returnUpLoadState("成功");
        } else {
            returnUpLoadState("取消拍照");
        }
    }

    private void takePicture() {
        try {
            // The session limit is checked before the ocr/doc cap; the album button checks them in
            // the other order, which only changes which toast is shown. The counters rise later,
            // in onEvent and onActivityResult, not here.
            if (count >= canTakeCount) {
                Toast.makeText(ContinuityCameraActivity.this, "已到达最大次数，无法继续拍摄图片", Toast.LENGTH_LONG).show();
            } else if (("ocr".equals(remarkType) || "doc".equals(remarkType)) && ocrCount >= ocrMaxCount) {
                Toast.makeText(ContinuityCameraActivity.this, "单证栏目照片数已到达最大次数，无法继续拍摄图片", Toast.LENGTH_LONG).show();
            } else {
                CameraInterface2.getInstance().doTakePicture(strRegistNo, strLicenseNo, strSendName, strLoginName, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MAIN mode runs this on the UI thread, so the save below blocks it; in single-shot mode the
     * first image ends the activity immediately.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        String path = event.getMessage();
        count++;
        if ("ocr".equals(remarkType) || "doc".equals(remarkType)) {
            ocrCount++;
        }
        Log.e(TAG, "count= " + count);
        saveCameraBitmap(path, false);
        if (isSingleShot)
            returnUpLoadState("成功");
    }

    private synchronized void saveCameraBitmap(String path, boolean isAlum) {
        Bitmap bitmap = null;
        // getImageThumbnail is asked for 960x1280 or 600x800 depending on the pixel checkbox.
        if (isBigPhoto) {
            bitmap = ImageUtil.getImageThumbnail(path, 960, 1280);
        } else {
            bitmap = ImageUtil.getImageThumbnail(path, 600, 800);
        }

        // Only camera shots get the location watermark; gallery images are saved as picked.
        if (!isAlum)
            bitmap = WaterUtils.createBitmap(bitmap, BDLocationService.longitude, BDLocationService.latitude);

        // When no bitmap can be made, nothing is saved and no JSON entry is added.
        if (bitmap == null)
            return;
        // Single-shot saves under singleShotName; single-shot without a name saves no file but
        // still adds an entry below. Continuous mode numbers both the big image and a 100x100 copy
        // in smallImg with the same picCount, so with picCount 3 both files become number 4.
        if (isSingleShot && singleShotName != null && !singleShotName.equals("")) {
            ImageUtil.saveOcrBitmap(bitmap, registId + "_" + taskId + "/" + remark + "/bigImg", singleShotName, isAlum);
        } else if (!isSingleShot) {
            picCount++;
            ImageUtil.saveContinuityCameraBitmap(bitmap, registId + "_" + taskId + "/" + remark + "/bigImg", picCount);
            ImageUtil.saveContinuityCameraBitmap(ImageUtil.getImageThumbnail(path, 100, 100), registId + "_" + taskId + "/" + remark + "/smallImg", picCount);
        }

        JSONObject imageObject = new JSONObject();
        try {
            // Single-shot entries carry the full .jpg path; continuous entries carry the file
            // number and only the remark folder, so the reader combines them with bigImg or
            // smallImg.
            if (isSingleShot) {
                imageObject.put("singleShotName", singleShotName);
                imageObject.put("ImgPath", paths + registId + "_" + taskId + "/" + remark + "/bigImg/" + singleShotName + ".jpg");
            } else {
                imageObject.put("imgName", picCount);
                imageObject.put("ImgPath", paths + registId + "_" + taskId + "/" + remark);
            }

            // Gallery images get the string "-1" for both coordinates; camera shots get the
            // current BDLocationService values.
            if (isAlum) {
                imageObject.put("lat", "-1");
                imageObject.put("lng", "-1");
            } else {
                imageObject.put("lat", BDLocationService.latitude);
                imageObject.put("lng", BDLocationService.longitude);
            }
            jsonArray.put(imageObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys set mTakePhoto and start autofocus, and the mute key is swallowed;
        // returning true keeps the system from changing the volume.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                CameraInterface2.getInstance().mTakePhoto = true;
                CameraInterface2.getInstance().autoFocus();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                CameraInterface2.getInstance().mTakePhoto = true;
                CameraInterface2.getInstance().autoFocus();
                return true;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 两根手指之间的距离
     */
    private static float getFingerSpacing(MotionEvent event) {
        // Euclidean distance between pointers 0 and 1, so the event must hold two pointers; a dx
        // of 30 and dy of 40 give 50.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer-index bits, so ACTION_POINTER_DOWN matches whichever finger is
        // added.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                Log.e(TAG, "mode= " + mode);
                // A plain tap focuses at the lift point; after a pinch the zoom bar is hidden
                // instead, two seconds later.
                if (mode != MODE_ZOOM) {
                    Point point = new Point((int) event.getX(), (int) event.getY());
                    CameraInterface2.getInstance().onCameraFocus(point,false,mFocusImageView);
                } else {
                    // The Timer runs on its own thread, so the seek bar is hidden 2 s later
                    // through runOnUiThread. The timer ends its thread once it has fired.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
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
            case MotionEvent.ACTION_DOWN:
                // Every new gesture starts out as a tap until a second finger lands.
                mode = MODE_INIT;
                break;
            // 当屏幕上已经有一个点被按住，此时再按下其他点时触发。
            case MotionEvent.ACTION_POINTER_DOWN:
                if (null != mZoomSeekBar) {
                    mZoomSeekBar.setVisibility(View.VISIBLE);
                } else {
                    break;
                }
                // The range is set again before zooming and the start spacing is taken from the
                // two-finger event.
                mZoomSeekBar.setMax(CameraInterface2.getInstance().getMaxZoom());
                mode = MODE_ZOOM;
                // 计算两个手指间的距离
                startDis = getFingerSpacing(event);
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_ZOOM) {
                    // 只有同时触屏两个点的时候才执行
                    if (event.getPointerCount() < 2) {
                        return true;
                    }
                    float endDis = getFingerSpacing(event);// 结束距离
                    // Every 10 px of change is one zoom step, and the cast truncates toward zero:
                    // spacing from 200 to 235 gives +3 and 200 to 185 gives -1. Below 10 px
                    // startDis is kept, so small movements add up until a step is reached. The
                    // result is clamped to 0..getMaxZoom.
                    int scale = (int) ((endDis - startDis) / 10f); // 每变化10f
                    // zoom变1
                    if (scale >= 1 || scale <= -1) {
                        int zoom = CameraInterface2.getInstance().getZoom() + scale;
                        // 如果当前焦距大于最大值，则取最大值
                        if (zoom > CameraInterface2.getInstance().getMaxZoom()) {
                            zoom = CameraInterface2.getInstance().getMaxZoom();
                        }
                        // 如果当前焦距小于最小值，则取最小值
                        if (zoom < 0) {
                            zoom = 0;
                        }
                        CameraInterface2.getInstance().setZoom(zoom);
                        mZoomSeekBar.setProgress(zoom);
                        // 将最后一次的距离设为当前距离
                        startDis = endDis;
                    }
                }

                break;
        }
        // All touches are consumed, including those outside any zoom or focus case.
        return true;
    }

    // 当前控件的旋转角度
    int curruntDegree = 0;

    /**
     * Turns sensor angles into one of four right angles and rotates the on-screen controls to
     * match through rotate.
     */
    private class MyOrientationListener extends OrientationEventListener {
        public MyOrientationListener(Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // ORIENTATION_UNKNOWN is reported when the device lies flat; the last rotation is then
            // kept.
            if (orientation == ORIENTATION_UNKNOWN)
                return;
            mCurrentNormalizedOrientation = normalize(orientation);
            rotate(mCurrentNormalizedOrientation);

        }

        private int mCurrentNormalizedOrientation;

        /**
         * Bands are 90 degrees wide and centred on the right angles, and sides are swapped so the
         * controls counter-rotate: 100 maps to 270 and 300 maps to 90. Every int falls into one of
         * the four bands, so the throw is never reached.
         */
        private int normalize(int degrees) {
            if (degrees > 315 || degrees <= 45) {
                return 0;
            }

            if (degrees > 45 && degrees <= 135) {
                return 270;
            }

            if (degrees > 135 && degrees <= 225) {
                return 180;
            }

            if (degrees > 225 && degrees <= 315) {
                return 90;
            }

            throw new RuntimeException("The physics as we know them are no more. Watch out for anomalies.");
        }
    }

    /**
     * An animation starts only when the band changes, not on every sensor callback.
     */
    private void rotate(int degree) {
        if (curruntDegree != degree) {
            rotateAnim(degree);
            curruntDegree = degree;
        }
    }

    public void rotateAnim(int orientation) {
        // The rotation always runs from 0 around each view's centre with zero duration and
        // fillAfter, so the controls jump straight to the absolute angle and stay there.
        RotateAnimation rotateAnimation = new RotateAnimation(0, orientation, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setFillAfter(true);//设置状态，动画停止时停留在结束的状态上
        rotateAnimation.setDuration(0);
        rotateAnimation.setInterpolator(new AccelerateInterpolator());
        pixelSelectorCheckBox.startAnimation(rotateAnimation);
        switchCameraImg.startAnimation(rotateAnimation);
        focusSoundCheckBox.startAnimation(rotateAnimation);
        isOpenFlashLmbpCheckBox.startAnimation(rotateAnimation);
        returnImg.startAnimation(rotateAnimation);
        albumImg.startAnimation(rotateAnimation);
    }


    /**
     * 创建菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without adding items shows no options menu entries.
        return true;
    }

    /**
     * Dispatches by view id: return, shutter, album and camera switch.
     */
    private class BtnListeners implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.return_ll) {
                if (count > 0) {
                    returnUpLoadState("成功");
                } else {
                    returnUpLoadState("取消拍照");
                }
            } else if (id == R.id.btn_shutter) {
                takePicture();
            } else if (id == R.id.xiangche_ll) {
                Log.e(TAG, "remarkType= " + remarkType + ",ocrCount= " + ocrCount + ",ocrMaxCount= " + ocrMaxCount);
                // The ocr/doc cap is checked first here. The picker's limit is 1 in single-shot
                // mode, the remaining ocr/doc allowance otherwise (ocrCount 240 leaves 10), or
                // canTakeCount minus count for other remarks. .single().multi() ends in
                // multi-select mode.
                if (("ocr".equals(remarkType) || "doc".equals(remarkType)) && ocrCount >= ocrMaxCount) {
                    Toast.makeText(ContinuityCameraActivity.this, "单证栏目照片数已到达最大次数，无法继续选择图片", Toast.LENGTH_LONG).show();
                } else if (count >= canTakeCount) {
                    Toast.makeText(ContinuityCameraActivity.this, "已到达最大次数，无法继续选择图片", Toast.LENGTH_LONG).show();
                } else {
                    if (isSingleShot) {
                        MultiImageSelector.create(ContinuityCameraActivity.this)
                                .showCamera(false)
                                .count(1)
                                .single()
                                .start(ContinuityCameraActivity.this, REQUEST_IMAGE);
                    } else {
                        if ("ocr".equals(remarkType) || "doc".equals(remarkType)) {
                            MultiImageSelector.create(ContinuityCameraActivity.this)
                                    .showCamera(false)
                                    .count(ocrMaxCount - ocrCount)
                                    .single().multi()
                                    .start(ContinuityCameraActivity.this, REQUEST_IMAGE);
                        } else {
                            MultiImageSelector.create(ContinuityCameraActivity.this)
                                    .showCamera(false)
                                    .count(canTakeCount - count)
                                    .single().multi()
                                    .start(ContinuityCameraActivity.this, REQUEST_IMAGE);
                        }
                    }

                }
            } else if (id == R.id.switch_camera) {
                // Moves to the other of cameras 0 and 1 and restarts the preview.
                switchCamera();
            }
        }
    }


}
