/*
 * Lets the user pick images from the gallery and returns JSON describing the newly picked ones.
 * onCreate reads registId, taskId and any preselected paths from the intent, counts the images
 * already stored for that pair, then opens the multi-image picker. When the picker returns,
 * onActivityResult saves each newly picked path as a large and a small thumbnail numbered from
 * that count. It then hands the collected JSON back to the caller and finishes.
 */
package com.zenterex.yipeitong.camera2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;

import com.zenterex.yipeitong.service.BDLocationService;
import com.zenterex.yipeitong.utils.ImageUtil;

import java.io.File;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 相册选图Activity
 */
public class AlbumActivity extends Activity {

	private ArrayList<String> mSelectPath = new ArrayList<String>();
	/**
	 * Never assigned, so the request code is 0; onActivityResult compares against this same field.
	 */
	int REQUEST_IMAGE;

	String registId, taskId;
	int picCount;
	private String Paths = Environment.getExternalStorageDirectory() + "/dssp/";
	JSONArray jsonArray = new JSONArray();
	int length;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//初始化数据，保证打开相册显示的是已经选择的图片
		initData();
		// Passing mSelectPath as the preselection shows earlier choices as already checked; the
		// picker's result arrives in onActivityResult.
		MultiImageSelector.create(this)
		.showCamera(false) // 是否显示摄像头
		.count(20) // 最大选择图片数量
		.single() // 单选
		.multi() // 多选
		.origin(mSelectPath) // 默认已选择
		.start(AlbumActivity.this, REQUEST_IMAGE);
	}

	/**
	 * @Description: 每次打开相册时
	 */
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		registId = bundle.getString("registId");
		taskId = bundle.getString("taskId");
		String[] path = (String[]) bundle.get("imgPath");
		if(path!=null){
			for(int i=0;i<path.length;i++){
				mSelectPath.add(path[i]);
			}
			// The number of preselected paths; 0 when imgPath was not passed.
			length = mSelectPath.size();
		}
		
		//相片的数量
		checkFile();
	}

	/**
	 * @Description: 检测本地图片数量
	 */
	private void checkFile() {
		// Counting what is already in bigImg lets new files continue the numbering: with 3 stored
		// images, the next one saved becomes 4.jpg.
		String path = Paths + registId + "_" + taskId + "/bigImg";
		File file = new File(path);
		// A missing folder leaves picCount at 0, so the first saved image is 1.jpg.
		if (!file.exists()) {
			return;
		}

		String[] fileList = file.list();
		picCount = fileList.length;
	}

	/**
	 * @Description: 保存bitmap到本地并记录图片信息
	 */
	private void saveCameraBitmap(String photoPath) {
		Bitmap bitmap = ImageUtil.getImageThumbnail(photoPath, 600, 800);
		// The counter advances before the null check, so a path whose thumbnail fails still uses
		// up a number and the next image skips it.
		picCount += 1;
		if (bitmap == null) {
			return;
		}

		// Both sizes are written under the same picCount, so the bigImgPath and smallImgPath
		// recorded below point to a matching pair.
		ImageUtil.saveContinuityCameraBitmap(bitmap, registId + "_" + taskId
				+ "/bigImg", picCount);

		Bitmap smallBitmap = ImageUtil
				.getImageThumbnail(photoPath, 100, 100);
		ImageUtil.saveContinuityCameraBitmap(smallBitmap, registId + "_"
				+ taskId + "/smallImg", picCount);

		// 得到系统的当前时间 精确到毫秒
		long time = System.currentTimeMillis();// 直接得到 long 类型的时间，

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("bigImgPath", Paths + registId + "_" + taskId
					+ "/bigImg/" + picCount + ".jpg");
			jsonObject.put("smallImgPath", Paths + registId + "_" + taskId
					+ "/smallImg/" + picCount + ".jpg");
			jsonObject.put("dataTake", time);
			jsonObject.put("width", bitmap.getWidth());
			jsonObject.put("height", bitmap.getHeight());
			// Location comes from static fields on BDLocationService, read at the moment each
			// image is saved.
			jsonObject.put("latitude", BDLocationService.latitude);
			jsonObject.put("longitude", BDLocationService.longitude);
			jsonObject.put("address", BDLocationService.address);
			jsonObject.put("imgPath", photoPath);
			jsonArray.put(jsonObject);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @Description: 返回选择结果(json)并关闭页面
	 */
	private void returnUpLoadState(String result) {
		Intent mIntent = new Intent();
		Bundle mBundle = new Bundle();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("success", "true");
			jsonObject.put("message", result);
			jsonObject.put("Array", jsonArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		mBundle.putString("result", jsonObject.toString());
		mIntent.putExtras(mBundle);
		setResult(Activity.RESULT_OK, mIntent);
		mSelectPath.clear();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IMAGE) {
			if (resultCode == RESULT_OK) {
				// The old list is kept so the picker's result can be checked against it after
				// mSelectPath is replaced.
				ArrayList<String> preselected = mSelectPath;
				mSelectPath = data
						.getStringArrayListExtra("select_result");
				
				// Only paths that were not passed in as preselected are saved, wherever the picker
				// lists them.
				for(int i=0;i<mSelectPath.size();i++){
					if (!preselected.contains(mSelectPath.get(i)))
						saveCameraBitmap(mSelectPath.get(i));
				}
				
			}
			// Runs whether or not the picker returned OK; on cancel the caller still gets success
			// with an empty Array.
			returnUpLoadState("成功");
		}
	}

}
