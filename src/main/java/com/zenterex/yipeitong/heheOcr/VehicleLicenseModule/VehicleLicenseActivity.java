/*
 * Runs a vehicle licence capture for a caller and returns one JSON string under the "result"
 * extra. onCreate reads the task extras and, by ocrType, starts either the card scanner (directly
 * or through PreviewActivity, via useCamare) or ContinuityCameraActivity. onActivityResult turns
 * the scanner's fields, or the photo screen's JSON, into the reply and finishes. A scan the SDK
 * cannot recognise (error 205) falls back to the photo screen, so the two request codes can chain
 * within one run. The request fields read in onCreate are reused to build the image path and the
 * fallback intent.
 */
package com.zenterex.yipeitong.heheOcr.VehicleLicenseModule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;

import com.zenterex.yipeitong.camera2.ContinuityCameraActivity;
import com.zenterex.yipeitong.service.BDLocationService;
import com.zenterex.yipeitong.utils.ImageUtil;
import com.intsig.vlcardscansdk.ISCardScanActivity;
import com.intsig.vlcardscansdk.ResultData;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleLicenseActivity extends Activity {
	private static final String TAG = "VehicleLicenseActivity";

	/**
	 * Request codes that tell onActivityResult which screen answered: the scanner (CAPTURE) or
	 * ContinuityCameraActivity (TAKEPHOTO).
	 */
	private static final int REQ_CODE_CAPTURE = 100;
	private static final int REQ_CODE_TAKEPHOTO = 101;
	// TODO 请替换自己组件申请的APP_KEY
	private static final String APP_KEY = "YOUR_APP_KEY";

	/**
	 * Folder handed to the scanner for its cropped image; that image's path comes back through
	 * ResultData.
	 */
	public static final String DIR_IMG_RESULT = Environment
			.getExternalStorageDirectory() + "/vlcardscan/";
	/**
	 * Root of the ImgPath reported to the caller; the relative part after it must match the folder
	 * and name given to saveOcrBitmap.
	 */
	private static final String paths = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/dssp/";
	String registId;
	String remark;
	String taskId;
	String name;
	/**
	 * ocrType picks the screen: 1 is the bare scanner, 3 and 4 the scanner behind PreviewActivity,
	 * 2 and 5 ContinuityCameraActivity without or with album; any other value starts nothing and
	 * this activity stays open.
	 */
	int ocrType;
	/**
	 * isOpenAlum is forwarded to the photo screen only when a scan falls back after error 205.
	 */
	boolean isOpenAlum;
	boolean isSingleShot;
	/**
	 * When true, scanner results set a reply but do not finish this activity; nothing in this
	 * class sets it.
	 */
	public static boolean boolCheckAppKey = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The caller must supply extras; a missing bundle throws on the next line.
		Bundle extras = getIntent().getExtras();
		registId = extras.getString("registId");
		remark = extras.getString("remark");
		taskId = extras.getString("taskId");
		ocrType = extras.getInt("ocrType");
		isOpenAlum = extras.getBoolean("isOpenAlum");
		isSingleShot=true;
		name=extras.getString("name");
		// A recreated instance does not restart the capture: the scanner or camera it started is
		// still in front, and that screen's result still arrives in onActivityResult.
		if (savedInstanceState == null) {
			switch (ocrType) {
			case 1:
				useCamare(false);
				break;
			case 2:
				Intent intent = new Intent(this,ContinuityCameraActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("registId", registId);
				bundle.putString("taskId", taskId);
				bundle.putString("remark", remark);
				bundle.putBoolean("isOpenAlum", false);
				bundle.putBoolean("isSingleShot", isSingleShot);
				bundle.putString("singleShotName", name);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQ_CODE_TAKEPHOTO);
				break;
			case 3:
				useCamare(true);
				// Setting it after the launch is enough, because isOpenAlum is only read later, in
				// the 205 fallback.
				isOpenAlum = false;
				break;
			case 4:
				useCamare(true);
				isOpenAlum = true;
				break;
			case 5:
				Intent cameraWithAlbumIntent = new Intent(this,ContinuityCameraActivity.class);
				Bundle cameraWithAlbumBundle = new Bundle();
				cameraWithAlbumBundle.putString("registId", registId);
				cameraWithAlbumBundle.putString("taskId", taskId);
				cameraWithAlbumBundle.putString("remark", remark);
				cameraWithAlbumBundle.putBoolean("isOpenAlum", true);
				cameraWithAlbumBundle.putBoolean("isSingleShot", isSingleShot);
				cameraWithAlbumBundle.putString("singleShotName", name);
				cameraWithAlbumIntent.putExtras(cameraWithAlbumBundle);
				startActivityForResult(cameraWithAlbumIntent, REQ_CODE_TAKEPHOTO);
				break;
			default:
				break;
			}

		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// A recreated instance finds this state in onCreate and starts no second capture.
		outState.putString("result", "");
	}

	/**
	 * 使用拍照识别模块
	 */
	public void useCamare(boolean preview) {
		// preview chooses PreviewActivity instead of ISCardScanActivity; both get the same extras
		// and answer under REQ_CODE_CAPTURE.
		Intent intent;
		if(preview)
		{
			intent = new Intent(this, PreviewActivity.class);
		}
		else
		{
			intent = new Intent(this, ISCardScanActivity.class);
		}

		// 设置保存裁切图像的文件夹

		intent.putExtra("EXTRA_KEY_IMAGE_FOLDER", DIR_IMG_RESULT);



		// 设置扫边框的颜色
		intent.putExtra("EXTRA_KEY_COLOR_MATCH",
				-13992461);
		intent.putExtra("EXTRA_KEY_COLOR_NORMAL",
				-16657665);

		// 传入客户申请的APP_KEY
		intent.putExtra("EXTRA_KEY_APP_KEY", APP_KEY);

		intent.putExtra("EXTRA_KEY_TIPS", "请将行驶证放在框内识别");
		startActivityForResult(intent, REQ_CODE_CAPTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Successful scan: save the cropped image into the task folder, then report the recognised
		// fields.
		if (resultCode == RESULT_OK && requestCode == REQ_CODE_CAPTURE) {
			ResultData resultData = (ResultData) data.getSerializableExtra("EXTRA_KEY_RESULT");
			String imagePath  = resultData.getTrimImagePath();
			// If the thumbnail call yields null, the full file is decoded and compressed instead,
			// so a save is still attempted.
			Bitmap bm=ImageUtil.getImageThumbnail(imagePath,960,1280);
			if (bm!=null) {
				byte[] compressed = ImageUtil.compressImage(bm);
				ImageUtil.saveOcrBitmap(compressed, registId+"_"+taskId+"/"+remark+"/bigImg", "vehiclelicense", false);
			}else {
				Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
				byte[] compressed = ImageUtil.compressImage(bitmap);
				ImageUtil.saveOcrBitmap(compressed, registId+"_"+taskId+"/"+remark+"/bigImg", "vehiclelicense", false);
			}
			// success is the string "true", not a JSON boolean.
			JSONObject jsonResult = new JSONObject();
			try {
				jsonResult.put("success", "true");
				jsonResult.put("message", "成功");
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("drivingPermit", resultData.getVin());
				jsonObj.put("vehicleCode", resultData.getPlateNo());
				jsonObj.put("engineNumber", resultData.getEngineNo());
				jsonObj.put("vehicleType", resultData.getType());
				jsonObj.put("brandModelNum", resultData.getModel());
				jsonObj.put("drivingLicenseOwner", resultData.getOwner());
				jsonObj.put("drivingRegistrDate", resultData.getRegisterDate());
				// Example: registId R1, taskId T2, remark front gives paths +
				// R1_T2/front/bigImg/vehiclelicense.jpg, the same relative folder and name passed
				// to saveOcrBitmap above.
				jsonObj.put("ImgPath", paths+registId+"_"+taskId+"/"+remark+"/bigImg/vehiclelicense.jpg");
				// Location is whatever BDLocationService's static fields hold at this moment.
				jsonObj.put("lat", BDLocationService.latitude);
				jsonObj.put("lng", BDLocationService.longitude);
				jsonResult.put("result", jsonObj);
				Log.d(TAG, "识别成功");
				Bundle bundle = new Bundle();
				Intent mIntent = new Intent();
				bundle.putString("result", jsonResult.toString());
				mIntent.putExtras(bundle);
				this.setResult(Activity.RESULT_OK, mIntent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The reply is already set, so finishing returns it; with the flag set, the activity
			// stays open.
			if (!VehicleLicenseActivity.boolCheckAppKey) {
				finish();
			}

		}

		else if (resultCode == RESULT_CANCELED
				&& requestCode == REQ_CODE_CAPTURE) {
			Log.d(TAG, "识别失败或取消");
			String message=null;
			// With no data the reply is a plain RESULT_CANCELED and no JSON is built.
			if (data != null) {
				// An absent code reads as 0 and, like any unlisted code, leaves message null;
				// org.json then drops the message key instead of storing null.
				int errorCode = data.getIntExtra("EXTRA_KEY_RESULT_ERROR_CODE", 0);

				switch (errorCode) {


					case 205:
						message = "无法识别";
						break;
					case 103:
						message = "超过时间限制";
						break;
					case 104:
						message = "达到设备上限";
						break;

					//---------------网络错误------------------
					case 203:
					case 204:
						message = "网络错误";
						break;
					case 202:
						message = "其他错误";
						break;
					default:
						break;

				}

				JSONObject jsonResult = new JSONObject();
				try {
					jsonResult.put("success", "false");
					jsonResult.put("message", message);
					Log.e(TAG, jsonResult.toString());
					Bundle mbundle  = new Bundle();
					Intent resultIntent = new Intent();
					// Error 205 opens the photo screen and returns without setting a result or
					// finishing, so the TAKEPHOTO branch below completes the reply.
					if (errorCode == 205) {
						// 无法识别时改为拍照上传
						Intent mIntent = new Intent(this,ContinuityCameraActivity.class);
						mbundle.putString("registId", registId);
						mbundle.putString("taskId", taskId);
						mbundle.putString("remark", remark);
						mbundle.putBoolean("isOpenAlum", isOpenAlum);
						mbundle.putBoolean("isSingleShot", isSingleShot);
						mbundle.putString("singleShotName", name);
						mIntent.putExtras(mbundle);
						startActivityForResult(mIntent, REQ_CODE_TAKEPHOTO);
						return;
					}else {
						// Other errors still reply with RESULT_OK; only the success field "false"
						// marks the failure.
						mbundle.putString("result", jsonResult.toString());
						resultIntent.putExtras(mbundle);
						this.setResult(Activity.RESULT_OK, resultIntent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else setResult(RESULT_CANCELED);

			if (!VehicleLicenseActivity.boolCheckAppKey) {
				finish();
			}
		}
		else if(requestCode == REQ_CODE_TAKEPHOTO && resultCode == RESULT_OK)
		{
			// Expects the photo screen's JSON under "result"; a null intent, missing key or bad
			// JSON lands in the catch, which finishes without a new result, so the caller sees the
			// default RESULT_CANCELED unless an earlier reply was set.
			Bundle extras = data.getExtras();
			try {
				JSONObject photoResult = new JSONObject(extras.getString("result"));
				JSONObject json = new JSONObject();
				// Photo fallbacks are marked success "false" with message 拍照上传, which separates
				// them from a recognised scan that carries licence fields.
				json.put("success", "false");
				json.put("message", "拍照上传");
				// putting null removes these keys from the result
				photoResult.put("drivingPermit", null);
				photoResult.put("vehicleCode", null);
				photoResult.put("engineNumber", null);
				photoResult.put("vehicleType", null);
				photoResult.put("brandModelNum", null);
				photoResult.put("drivingLicenseOwner", null);
				photoResult.put("drivingRegistrDate", null);
				json.put("result", photoResult);
				Log.e(TAG,json.toString());
				Bundle bundle = new Bundle();
				Intent mIntent = new Intent();
				bundle.putString("result", json.toString());
				mIntent.putExtras(bundle);
				this.setResult(Activity.RESULT_OK, mIntent);
				finish();
			} catch (Exception e) {
				finish();
				e.printStackTrace();
			}
		}
		// 连续拍照取消
		else if (requestCode == REQ_CODE_TAKEPHOTO && resultCode == RESULT_CANCELED) {
			// Cancelling the photo screen finishes with no result set here; result and request
			// pairs not matched above are ignored and leave the activity open.
			finish();
		}
	}

}
