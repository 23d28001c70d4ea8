/*
 * Hosts the camera preview and drives the shared CameraInterface2 from the surface lifecycle.
 * Creation opens the camera whose id is stored under the "newId" preference (0 by default), each
 * size change restarts the preview at ratio 1.333 with the new surface size, and destruction stops
 * and releases the camera.
 */
package com.zenterex.yipeitong.camera2;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.zenterex.yipeitong.SharedPreferencesUtils;

/**
 * 底层相机预览层
 */
public class CameraSurfaceView2 extends SurfaceView implements
		SurfaceHolder.Callback {

	Context mContext;
	SurfaceHolder mSurfaceHolder;
	CameraInterface2 mCameraInterface;
	private static final String TAG = "yanzi";

	public CameraSurfaceView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mSurfaceHolder = getHolder();
		mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		// The push-buffer type is needed on older Android versions and ignored from API 11 on.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceHolder.addCallback(this);
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated...");
		int newId = (int) SharedPreferencesUtils.getParam(mContext,"newId",0);
		CameraInterface2.getInstance().doOpenCamera(null, newId);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(TAG, "surfaceChanged...");
		// A failed start is shown in a toast instead of crashing the view.
		try {
			CameraInterface2.getInstance().doStartPreview(
					mSurfaceHolder, 1.333f, width, height);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext,"相机启动失败,请检查相关硬件设备清理缓存或重启",Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed...");
		CameraInterface2.getInstance().doStopCamera();
	}

	public SurfaceHolder getSurfaceHolder() {
		return mSurfaceHolder;
	}

}
