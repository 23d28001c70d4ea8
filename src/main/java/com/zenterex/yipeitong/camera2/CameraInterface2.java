/*
 * Wraps the legacy android.hardware.Camera API in one shared instance that opens a camera,
 * configures and runs its preview, focuses on the centre or a touched point, and takes JPEG
 * pictures that ImageUtil saves, optionally with a five-line text mark. The expected order is
 * setActivity, doOpenCamera, doStartPreview, then focus and capture calls, and finally
 * doStopCamera. Every setting is staged in the cached mParams and pushed to the device with
 * setParmeter, so mParams has to come from the camera that is currently open. During a preview a
 * SensorController is registered with this object as its focus listener.
 */
package com.zenterex.yipeitong.camera2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.zenterex.yipeitong.R;
import com.zenterex.yipeitong.Views.FocusImageView;
import com.zenterex.yipeitong.service.BDLocationService;
import com.zenterex.yipeitong.utils.CamParaUtil;
import com.zenterex.yipeitong.utils.DisplayUtil;
import com.zenterex.yipeitong.utils.ImageUtil;
import com.zenterex.yipeitong.SharedPreferencesUtils;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CameraInterface2 implements SensorController.CameraFocusListener{

	private static final String TAG = "YanZi";
	private Camera mCamera;
	private Camera.Parameters mParams;
	private boolean isPreviewing = false;
	/**
	 * -1 while no preview runs; doStartPreview stores the requested ratio and doStopCamera resets
	 * it.
	 */
	private float mPreviwRate = -1f;
	private static CameraInterface2 mCameraInterface;
	/**
	 * Must be set before doOpenCamera, because opening, preview setup, focus-area mapping,
	 * preferences and picture toasts all read it.
	 */
	public static Activity aActivity;
	/**
	 * The orientation code compares it with CAMERA_FACING_BACK and CAMERA_FACING_FRONT and does
	 * nothing for any other id.
	 */
	private int mCameraId = 0;
	private SensorController sensorController;
	public static void setActivity(Activity activity) {
		aActivity = activity;
	}

	public interface CamOpenOverCallback {
		void cameraHasOpened();
	}

	private CameraInterface2() {

	}

	/**
	 * 单例模式实例化摄像头管理
	 */
	public static synchronized CameraInterface2 getInstance() {
		// synchronized makes concurrent first calls share one instance.
		if (mCameraInterface == null) {
			mCameraInterface = new CameraInterface2();
		}
		return mCameraInterface;
	}

	/**
	 * 打开指定的Camera
	 *
	 * @param callback
	 */
	public void doOpenCamera(CamOpenOverCallback callback,int newId) {
		Log.i(TAG, "Camera flashlight_open....");
		try{
			// Opening throws when another app holds the camera; the catch shows a toast and
			// finishes the activity.
			mCamera = Camera.open(newId);
			mParams = mCamera.getParameters();
		}catch (Exception e){
			e.printStackTrace();
			Toast.makeText(aActivity,"打开相机失败，请关闭其他占用相机资源的应用,或重启手机",Toast.LENGTH_LONG).show();
			aActivity.finish();
		}
		mCameraId = newId;
		if (callback != null) {
			callback.cameraHasOpened();
		}

		// A new listener is created and enabled on each open. Its rotation feeds mParams and
		// samsungRotation for saved pictures, and doStopCamera disables it.
		mIOrientationEventListener = new IOrientationEventListener(aActivity);
		mIOrientationEventListener.enable();
		}

	/**
	 * 摄像头创建
	 *
	 * @param holder
	 * @param previewRate
	 *            宽高比
	 * @param width
	 *            宽度
	 * @param height
	 *            高度
	 */
	public void doStartPreview(SurfaceHolder holder, float previewRate,
							   int width, int height) {
		Log.i(TAG, "doStartPreview...");
		// A running preview (a second surface change) is stopped and started again below with
		// the new size.
		if (isPreviewing) {
			mCamera.stopPreview();
			isPreviewing = false;
		}
		if (mCamera != null) {
			// The focus sound pool is created on the first preview after an open and reused until
			// doStopCamera releases it.
			mSoundPool = getSoundPool();
			//设置图片格式
			mParams.setPictureFormat(ImageFormat.JPEG);
			Camera.Size tmpSize=mParams.getSupportedPictureSizes().get(0);
			for(int i=0;i<mParams.getSupportedPictureSizes().size();i++){
				if(mParams.getSupportedPictureSizes().get(i).width>1280&&
						mParams.getSupportedPictureSizes().get(i).width<2500&&
						(mParams.getSupportedPictureSizes().get(i).width!=mParams.getSupportedPictureSizes().get(i).height)
						){
					tmpSize.width=mParams.getSupportedPictureSizes().get(i).width;
					tmpSize.height=mParams.getSupportedPictureSizes().get(i).height;
					break;
				}
			}
			Camera.Size previewSize =null;
			// For a wider-than-tall surface the width is tested, otherwise the height, so the
			// first supported size whose tested side lies strictly between 1280 and 2500 and that
			// is not square is picked; these picks only go into the log below.
			if(width>height){
				previewSize=CamParaUtil.getInstance().getOptimalPreviewSize(mParams.getSupportedPreviewSizes(),width,height);
				for(int i=0;i< mParams.getSupportedPreviewSizes().size();i++){
					if(mParams.getSupportedPreviewSizes().get(i).width>1280&&
							mParams.getSupportedPreviewSizes().get(i).width<2500&&
							(mParams.getSupportedPreviewSizes().get(i).width!=mParams.getSupportedPreviewSizes().get(i).height)
							){
						previewSize.width=mParams.getSupportedPreviewSizes().get(i).width;
						previewSize.height=mParams.getSupportedPreviewSizes().get(i).height;
						break;
					}
				}
			}else{
				previewSize=CamParaUtil.getInstance().getOptimalPreviewSize(mParams.getSupportedPreviewSizes(),height,width);
				for(int i=0;i< mParams.getSupportedPreviewSizes().size();i++){
					if(mParams.getSupportedPreviewSizes().get(i).height>1280&&
							mParams.getSupportedPreviewSizes().get(i).height<2500&&
							(mParams.getSupportedPreviewSizes().get(i).width!=mParams.getSupportedPreviewSizes().get(i).height)
							){
						previewSize.width=mParams.getSupportedPreviewSizes().get(i).width;
						previewSize.height=mParams.getSupportedPreviewSizes().get(i).height;
						break;
					}
				}

			}
			//预览图尺寸
			Camera.Size propPreviewSize= CamParaUtil.getInstance().getPropPreviewSize(
					mParams.getSupportedPreviewSizes(), previewRate, 600);
			//相片尺寸
			Camera.Size propPictureSize= CamParaUtil.getInstance().getPropPictureSize(
					mParams.getSupportedPictureSizes(), previewRate, 600);
			// The sizes applied to the device come from the CamParaUtil helpers called with the
			// ratio passed in.
			mParams.setPictureSize(propPictureSize.width, propPictureSize.height);
			mParams.setPreviewSize(propPreviewSize.width, propPreviewSize.height);
			// Continuous picture focus is used only when supported; onFocus later switches to
			// FOCUS_MODE_AUTO for area focus.
			if (mParams.getSupportedFocusModes().contains(
					Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			// The torch setting is kept across sessions in this preference, off by default.
			boolean isOpenFlashLmbp= (boolean) SharedPreferencesUtils.getParam(aActivity,"isOpenFlashLmbp",false);
			setFlashMode(isOpenFlashLmbp);
			Logger.e(
					"预览界面尺寸-->宽度为：" + previewSize.width + ",高度为：" + previewSize.height +
							"\n" + "相片尺寸-->宽度为：" + tmpSize.width + ",高度为：" + tmpSize.height +
							"\n" + "闪光灯-->" + isOpenFlashLmbp +
							"\n" + "聚焦静音-->" + mFocusSoundOn);

			determineDisplayOrientation();
			setParmeter();
			try {
				// The surface is attached, the parameters pushed, and only then the preview
				// started; an IOException is reported in a toast.
				mCamera.setPreviewDisplay(holder);
				mCamera.setParameters(mParams);
				mCamera.startPreview();

			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(aActivity,"开启相机预览失败",Toast.LENGTH_SHORT).show();
			}
			isPreviewing = true;
			mPreviwRate = previewRate;
			// The sensor controller is started on each preview start with this object as its focus
			// listener; doStopCamera stops it.
			sensorController=SensorController.getInstance(aActivity);
			sensorController.setCameraFocusListener(this);
			sensorController.start();

		}
	}


	/** 聚焦 */
	private FocusImageView mFocusImageView;
	/**
	 * Records whether a successful focus should take a picture and which view shows the indicator;
	 * autoFocusCallback reads both. The work is posted to mHandler with no delay, so it runs on
	 * that handler's looper thread, not inline.
	 */
	public void onCameraFocus(final Point point,boolean mTakePhoto,FocusImageView mFocusImageView){
		this.mTakePhoto=mTakePhoto;
		this.mFocusImageView=mFocusImageView;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (onFocus(point, false)) {
					mFocusImageView.startFocus(point);
					// Left volume 1, right 0.5, priority 1, no loop, normal rate.
					if (mFocusSoundPrepared && mFocusSoundOn) {
						// The focus sound plays only once loading has finished and mFocusSoundOn is
						// true.
						mSoundPool.play(mFocusSoundId, 1, 0.5f, 1, 0, 1);
					}
				}
			}
		},0);
	}

	public int getMaxZoom(){
		if (mCamera == null){
			return -1;
		}
		if (!mParams.isZoomSupported()){
			return -1;
		}
		int maxZoom = mParams.getMaxZoom();
		// A device reporting 99 gives 40 and one reporting 30 gives 30; -1 means zoom is not
		// available.
		return maxZoom <= 40 ? maxZoom : 40;
	}

	/** 缩放 */
	private int mZoom;
	/**
	 * The value is pushed at once. mZoom changes only when zoom is supported, so getZoom returns
	 * the last applied value, 0 before any call.
	 */
	public void setZoom(int zoom){
		if (mCamera == null || !mParams.isZoomSupported()){
			return;
		}
		mParams.setZoom(zoom);
		setParmeter();
		mZoom = zoom;
	}
	public int getZoom(){
		return mZoom;
	}

	/**
	 * 设置闪关灯
	 * @param isOpen 打开闪光灯，关闭闪光灯
     */
	public void setFlashMode(boolean isOpen) {
		List<String> flashModes = mParams.getSupportedFlashModes();
		if (flashModes == null) {
			return;
		}
		// The torch, unlike a one-shot flash, keeps the light on during preview. Nothing changes
		// unless the device supports both torch and off; the mode is staged even without a camera
		// and pushed only when one is open.
		if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)
				&& flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
			if (isOpen) {
				mParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			} else {
				mParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			if (mCamera != null) {
				setParmeter();
			}
		}
	}

	/**
	 * 聚焦
	 */
	public boolean mTakePhoto=false;
	private SoundPool mSoundPool;
	private int mFocusSoundId;
	/**
	 * Becomes true once the sound pool reports that the focus sound has loaded.
	 */
	private boolean mFocusSoundPrepared;
	public boolean autoFocus() {
		try {
			// Focus runs only while previewing, yet true is returned even when it was skipped;
			// false comes only from an exception. The sensor controller stays locked until
			// autoFocusCallback unlocks it, and cancelAutoFocus clears any focus still in
			// progress.
			if (isPreviewing) {
				sensorController.lockFocus();
				mCamera.cancelAutoFocus();
				mCamera.autoFocus(autoFocusCallback);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * On success the focus view is notified and, if onCameraFocus asked for it, a picture is taken
	 * with the strings from the last doTakePicture through mPictureCallback, with no mark. The
	 * sensor controller is unlocked in every outcome.
	 */
	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (success) {
				if(mFocusImageView!=null)
					mFocusImageView.onFocusSuccess();
				isFocus=true;
				if (mTakePhoto){
					mTakePhoto=false;
					doTakePicture(strRegistNo,strLicenseNo,strSendName,strLoginName,false);
				}
			} else {
				if(mFocusImageView!=null)
					mFocusImageView.onFocusFailed();
			}
			sensorController.unlockFocus();
		}
	};
	private int MSG_AUTO_FOCUS =0X0535;
	/**
	 * Bound to the looper of the thread that builds the singleton; a MSG_AUTO_FOCUS message runs
	 * autoFocus.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what==MSG_AUTO_FOCUS){
				autoFocus();
			}
		}
	};

	boolean isFocus;
	@Override
	public void onFocus() {
		onFocus(null,true);
	}


	/**
	 * 聚焦，isCenter为true时中心聚焦，否则按触摸点聚焦
	 */
	protected boolean onFocus(Point point, boolean isCenter) {
		if (mCamera == null) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (mParams.getMaxNumFocusAreas() <= 0) {
				return autoFocus();
			}
			List<Camera.Area> areas = new ArrayList<Camera.Area>();
			Camera.Area areaFocus =new Camera.Area(new Rect(0,0,0,0),0);
			Camera.Area areaMetering =new Camera.Area(new Rect(0,0,0,0),0);
			if(isCenter){
				// 中心聚焦
				areaFocus = getCameraAera(0, 0, 300,true);
				areaMetering = getCameraAera(0, 0,200,true);
			}else{
				Log.i(TAG, "onCameraFocus:" + point.x + "," + point.y);
				// 触摸聚焦
				areaFocus = getCameraAera(point.x,point.y,300,false);
				areaMetering = getCameraAera(point.x, point.y,200,false);
			}
			areas.add(areaFocus);
			List<Camera.Area> areas2 = new ArrayList<Camera.Area>();
			areas2.add(areaMetering);
			mParams.setFocusAreas(areas);
			mParams.setMeteringAreas(areas2);
			mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			try {
				mCamera.setParameters(mParams);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return autoFocus();
	}


	/** 计算相机聚焦区域，屏幕坐标映射到(-1000,1000)范围 */
	private Camera.Area getCameraAera(int x,int y,int r,boolean isCenter){
		if(isCenter){
			Rect rectFocus = new Rect(-r, -r, r, r);
			Camera.Area areaFocus = new Camera.Area(rectFocus, 1000);
			Log.d("area","left"+(-r)+"right"+r+"top"+(-r)+ "bottom"+r);
			return areaFocus;

		}else{
			Rect rectFocus = new Rect(x-r,y-r,x+r,y+r);
			int left = (rectFocus.left*2000)/ DisplayUtil.getScreenMetrics(aActivity).x -1000;
			int top = (rectFocus.top*2000)/DisplayUtil.getScreenMetrics(aActivity).y -1000;
			int right = (rectFocus.right*2000)/DisplayUtil.getScreenMetrics(aActivity).x-1000;
			int bottom = (rectFocus.bottom*2000)/DisplayUtil.getScreenMetrics(aActivity).y-1000;
			//限制在(-1000,-1000)到(1000,1000)的范围内
			if(left < -1000){
				left = -1000;
			}
			if(top <-1000){
				top = -1000;
			}
			if (right > 1000)
				right = 1000;
			if (bottom > 1000)
				bottom = 1000;
			Camera.Area areaFocus = new Camera.Area(new Rect(left,top,right,bottom), 1000);
			Log.d("area","left"+left+"right"+right+"top"+top+ "bottom"+bottom);
			return areaFocus;
		}
	}

	/**
	 * 停止预览，释放Camera
	 */
	public void doStopCamera() {
		// Does nothing when no camera is open. The preview is stopped before release, and the
		// sound pool is nulled so the next doStartPreview loads a fresh one.
		if (null != mCamera) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			isPreviewing = false;
			mPreviwRate = -1f;
			mCamera.release();
			mCamera = null;
			// Sound pool and sensor controller exist only once doStartPreview has run.
			if (mSoundPool != null) {
				mSoundPool.release();
				mSoundPool=null;
			}
			// mCamera is set only in doOpenCamera, which also creates this listener, so it exists
			// here.
			mIOrientationEventListener.disable();
			if (sensorController != null) {
				sensorController.stop();
			}
		}
	}
	/**是否扫描二维码*/
	public boolean isScanning=false;
	/**
	 * 拍照函数
	 */
	Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
		}
	};

	public String strRegistNo,strLicenseNo,strSendName,strLoginName;

	/**
	 * Ignored unless a preview runs. The strings are kept in fields because the picture callback
	 * arrives later and autoFocusCallback reuses them. isScan true picks the callback that writes
	 * the text mark, false the one that saves without it.
	 */
	public void doTakePicture(String strRegistNo,String strLicenseNo,String strSendName,String strLoginName,boolean isScan){
		if (isPreviewing && (mCamera != null)) {

			try {
				this.strRegistNo=strRegistNo;
				this.strLicenseNo=strLicenseNo;
				this.strSendName=strSendName;
				this.strLoginName=strLoginName;
				if (isScan){
					mCamera.takePicture(mShutterCallback, null, mJpegPictureCallback);
				}else{
					mCamera.takePicture(mShutterCallback, null, mPictureCallback);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Takes a marked picture with whatever strings the last doTakePicture stored, null if there
	 * were none.
	 */
	public void doTakePictureOnce(){
		if (isPreviewing && (mCamera != null)) {

			try {
					mCamera.takePicture(mShutterCallback, null, mJpegPictureCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}




	Camera.PictureCallback mRawCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};
	Camera.PictureCallback mJpegPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			Bitmap b = null;
			if (null != data) {
				b = BitmapFactory.decodeByteArray(data, 0, data.length);
				mCamera.stopPreview();
				isPreviewing = false;
			}
			//保存图片
			if (null != b) {
				// Mark lines: time as yyyy/MM/dd HH:mm:ss, strRegistNo, strLicenseNo, strSendName
				// and strLoginName joined by a space, and the address currently held by
				// BDLocationService.
				String[] markArray=new String[5];
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				markArray[0]=sdf.format(new Date(System.currentTimeMillis()));
				markArray[1]=strRegistNo;
				markArray[2]=strLicenseNo;
				markArray[3]=strSendName+" "+strLoginName;
				markArray[4]= BDLocationService.address;
				Log.d(TAG,markArray[0]+markArray[1]+markArray[2]+markArray[3]+markArray[4]);
				// samsungRotation is written only on Samsung devices, so elsewhere it stays 0.
				ImageUtil.saveBitmap(b,samsungRotation,markArray);
				Toast.makeText(aActivity,"拍照成功",Toast.LENGTH_LONG).show();


			}
			//再次进入预览
			mCamera.startPreview();
			isPreviewing = true;
			isScanning=false;
		}
	};
	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			Bitmap b = null;
			if (null != data) {
				b = BitmapFactory.decodeByteArray(data, 0, data.length);
				mCamera.stopPreview();
				isPreviewing = false;
			}
			//保存图片
			if (null != b) {
                // Same save path as the marked callback, but without text.
                ImageUtil.saveBitmap(b,samsungRotation);
				Toast.makeText(aActivity,"拍照成功",Toast.LENGTH_LONG).show();


			}
			//再次进入预览
			mCamera.startPreview();
			isPreviewing = true;
			isScanning=false;
		}
	};


	/**
	 * Replaces the cached mParams with the device's current parameters, so later pushes start from
	 * that state; returns null when no camera is open.
	 */
	public Camera.Parameters getCameraParams() {
		if (mCamera != null) {
			mParams = mCamera.getParameters();
			return mParams;
		}
		return null;
	}

	public Camera getCameraDevice() {
		return mCamera;
	}

	public int getCameraId() {
		return mCameraId;
	}

	/**
	 * Combines the display rotation with the sensor mounting angle. A back sensor at 90 with the
	 * display at 0 gives (90-0+360)%360 = 90. A front sensor at 270 gives (270+0)%360 = 270, then
	 * (360-270)%360 = 90 to undo the mirror.
	 */
	private void determineDisplayOrientation() {
		if (mCameraId != Camera.CameraInfo.CAMERA_FACING_BACK && mCameraId != Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return;
		}

		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId,cameraInfo);
		int degrees = 0;
		int rotation = aActivity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation)
		{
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

		int result = 0;
		// compensate the mirror
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			result = (cameraInfo.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else
		{
			result = (cameraInfo.orientation - degrees + 360) % 360;
		}
		Log.e("displayOrientation",result+"");
		mCamera.setDisplayOrientation(result);
	}

	/**
	 * Failures are only printed, so a rejected value stays in mParams and is sent again with the
	 * next push.
	 */
	private void setParmeter() {
		try {
			mCamera.setParameters(mParams);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	IOrientationEventListener mIOrientationEventListener;

	int samsungRotation;
	private class IOrientationEventListener extends OrientationEventListener
	{
		public IOrientationEventListener(Context context)
		{
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation)
		{
			if( OrientationEventListener.ORIENTATION_UNKNOWN == orientation ){
				return;
			}
			if (mCameraId != Camera.CameraInfo.CAMERA_FACING_BACK && mCameraId != Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return;
			}
			Camera.CameraInfo info = new Camera.CameraInfo();
			android.hardware.Camera.getCameraInfo(mCameraId, info);
			// Snaps to the nearest multiple of 90: 50 becomes 90, 350 becomes 360, which the
			// modulo below folds back. A back sensor at 90 held at 90 gives (90+90)%360 = 180, and
			// a front sensor at 270 held at 90 gives (270-90+360)%360 = 180.
			orientation = (orientation + 45) / 90 * 90;
			int rotation = 0;

			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				rotation = (info.orientation - orientation + 360) % 360;
			} else {
				rotation = (info.orientation + orientation) % 360;
			}
			// samsung 拍照旋转角度
			if("samsung".equals(Build.BRAND)){
				samsungRotation=rotation;
			}
			// Sets the JPEG rotation for the next picture, pushed only while a camera is open.
			if ( mCamera != null && rotation >= 0) {
				mParams.setRotation(rotation);
				setParmeter();
			}
		}
	}

	/**
	 * Builds the pool lazily with up to 5 streams on the music stream and starts loading the focus
	 * sound. mFocusSoundPrepared stays false until the load-complete callback fires, so no sound
	 * plays before then.
	 */
	private SoundPool getSoundPool() {
		if(mSoundPool == null) {
			mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
			mFocusSoundId = mSoundPool.load(aActivity, R.raw.camera_focus, 1);
			mFocusSoundPrepared = false;
			mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					mFocusSoundPrepared = true;
				}
			});
		}
		return mSoundPool;
	}

	/** 聚焦声音 */
	public boolean mFocusSoundOn = true;

}
