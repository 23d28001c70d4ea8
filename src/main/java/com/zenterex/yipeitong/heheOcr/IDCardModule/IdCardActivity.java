/*
 * Runs an ID-card capture for a caller and hands back one JSON string under "result". onCreate
 * reads the caller's extras and uses ocrType to open either the card scanner or its preview
 * screen, both under REQ_CODE_CAPTURE, or the photo camera under REQ_CODE_TAKEPHOTO.
 * onActivityResult handles the reply. A scan shrinks and saves the cropped image, then packs the
 * recognized fields, the image path and the location into the JSON. A failed scan maps its error
 * code to a message, or reroutes code 205 to the photo camera. A camera reply is rewrapped with
 * success "false". registId, taskId, remark, name and isOpenAlum carry over from onCreate into
 * every later launch and path.
 */
package com.zenterex.yipeitong.heheOcr.IDCardModule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.zenterex.yipeitong.R;
import com.zenterex.yipeitong.camera2.ContinuityCameraActivity;
import com.zenterex.yipeitong.service.BDLocationService;
import com.zenterex.yipeitong.utils.ImageUtil;
import com.intsig.idcardscan.sdk.CommonUtil;
import com.intsig.idcardscan.sdk.ISCardScanActivity;
import com.intsig.idcardscan.sdk.ResultData;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class IdCardActivity extends Activity implements View.OnClickListener{

    // appid 使用时请修改为有效值
    private static final String APP_KEY = "YOUR_APP_KEY";
    /**
     * Request code shared by the scanner and its preview screen. It must differ from
     * REQ_CODE_TAKEPHOTO, because onActivityResult branches on the pair of request code and result
     * code.
     */
    private static final int REQ_CODE_CAPTURE = 100;
    private static final int REQ_CODE_TAKEPHOTO = 101;
    private static final String TAG = "IdCardActivity";
    /**
     * The scanner is told to keep its images in an idcardscan folder at the external storage root.
     * onClick wipes this folder before each new scan.
     */
    public static final String DIR_IMG_RESULT = Environment.getExternalStorageDirectory() + "/idcardscan/";
    WebView webView;
    /**
     * Nothing here assigns this static flag. While it is false, each scanner reply ends by calling
     * finish().
     */
    public static boolean boolCheckAppKey = false;
    /**
     * Stored in a field because the error-205 fallback passes it on to the photo camera as its
     * album setting.
     */
    boolean isOpenAlum;
    boolean isSingleShot;
    int ocrType;
    String name;
    String registId;
    String taskId;
    String remark;
    /**
     * Base path for the reported ImgPath. The JSON gets only this text; ImageUtil.saveOcrBitmap
     * does the actual writing.
     */
    private static final String paths = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/dssp/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Extras are required: with none, getExtras() returns null and the following reads throw.
        Bundle args = getIntent().getExtras();
        registId = args.getString("registId");// 注册号
        remark = args.getString("remark");
        taskId = args.getString("taskId");//任务号
        ocrType = args.getInt("ocrType");
        isOpenAlum = args.getBoolean("isOpenAlum");
        // Forced to true regardless of the caller. It goes to every ContinuityCameraActivity
        // launch together with name as singleShotName.
        isSingleShot = true;
        name = args.getString("name");
        // A saved state means the system recreated this activity while the scanner or camera it
        // started was in front. No new one starts, and that screen's result still arrives in
        // onActivityResult.
        if (savedInstanceState == null) {
            // Types 1, 3 and 4 go to the scanner, 3 and 4 with preview. Types 2 and 5 open the
            // photo camera, 5 with the album. Any other value opens nothing and leaves this
            // activity waiting without a result.
            switch (ocrType) {
                case 1:// 启动摄像头
                    useCamare(false);
                    break;
                case 2:
                    Intent cameraIntent = new Intent(this, ContinuityCameraActivity.class);//拍照上传
                    Bundle cameraBundle = new Bundle();
                    cameraBundle.putString("registId", registId);
                    cameraBundle.putString("taskId", taskId);
                    cameraBundle.putString("remark", remark);
                    cameraBundle.putBoolean("isOpenAlum", false);
                    cameraBundle.putBoolean("isSingleShot", isSingleShot);
                    cameraBundle.putString("singleShotName", name);
                    cameraIntent.putExtras(cameraBundle);
                    startActivityForResult(cameraIntent, REQ_CODE_TAKEPHOTO);
                    break;
                case 3:// 带预览不相册进入摄像机
                    useCamare(true);
                    // Only the error-205 fallback reads this value, so setting it after the launch
                    // is enough. Type 3 turns the album off for that fallback, type 4 turns it on,
                    // and type 1 keeps the caller's flag.
                    isOpenAlum = false;
                    break;
                case 4:
                    useCamare(true);
                    isOpenAlum = true;
                    break;
                case 5:
                    Intent cameraWithAlbumIntent = new Intent(this, ContinuityCameraActivity.class);//拍照上传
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
            }
        }
    }

    /**
     * @param preview 是否需要预览再上传
     */
    public void useCamare(boolean preview) {
        // A true preview swaps in PreviewActivity. Both targets get the same extras and
        // reply under REQ_CODE_CAPTURE.
        Intent startIntent = new Intent(this, ISCardScanActivity.class);
        if (preview) {
            startIntent = new Intent(this, PreviewActivity.class);
        }
        // Beyond what the driving-license flow sends, this scanner also gets the close-button flag
        // and EXTRA_KEY_COMPLETECARD_IMAGE, both given to the preview screen too.
        startIntent.putExtra("EXTRA_KEY_SHOW_CLOSE", true); // 设置 关闭按钮是否显示
        startIntent.putExtra("EXTRA_KEY_IMAGE_FOLDER", DIR_IMG_RESULT);
        startIntent.putExtra("EXTRA_KEY_COLOR_MATCH", 0xFF2A7DF3);

        startIntent.putExtra("EXTRA_KEY_COLOR_NORMAL", 0xFF01D2FF);
        startIntent.putExtra("EXTRA_KEY_APP_KEY", APP_KEY);
        startIntent.putExtra("EXTRA_KEY_TIPS", "请将身份证放在框内识别");
        startIntent.putExtra("EXTRA_KEY_COMPLETECARD_IMAGE", 1);
        startActivityForResult(startIntent, REQ_CODE_CAPTURE);
    }


    @Override
    public void onClick(View view) {
        final int id = view.getId();

        // 删除已有图片信息
        CommonUtil.deleteAll(new File(DIR_IMG_RESULT));

        if (id == R.id.btn_use_camare_module) {
            useCamare(false);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Logs every result code before branching, including replies that no branch below handles.
        Log.d("onActivityResult", "idCard-> resultCode: " + resultCode);

        if (resultCode == RESULT_OK && requestCode == REQ_CODE_CAPTURE) {
            // ResultData arrives as a serializable extra. Its trim path names the cropped card
            // image saved by the scanner.
            final ResultData mResult = (ResultData) data.getSerializableExtra("EXTRA_KEY_RESULT");
            String full = mResult.getTrimImagePath();

            int width = 960;
            int height = 1280;

            // The thumbnail is limited to 960 by 1280. A null thumbnail makes the code decode the
            // whole file instead. Both routes save the image as idcard in
            // registId_taskId/remark/bigImg.
            Bitmap bitmap = ImageUtil.getImageThumbnail(full, width, height);
            if (bitmap != null) {
                byte[] result = ImageUtil.compressImage(bitmap);
                ImageUtil.saveOcrBitmap(result, registId + "_" + taskId + "/" + remark + "/bigImg", "idcard", false);
            } else {
                byte[] result = ImageUtil.compressImage(BitmapFactory
                        .decodeFile(full));
                ImageUtil.saveOcrBitmap(result, registId + "_" + taskId + "/" + remark + "/bigImg", "idcard", false);
            }

            JSONObject jsonObject = new JSONObject();
            try {
                // "success" is text, "true" or "false", not a JSON boolean.
                jsonObject.put("success", "true");
                jsonObject.put("message", "成功");
                JSONObject result = new JSONObject();
                result.put("icardName", mResult.getName());
                result.put("identifyNumber", mResult.getId());
                result.put("sex", mResult.getSex());
                result.put("nationality", mResult.getNational());
                result.put("address", mResult.getAddress());
                result.put("issunigAuthority", mResult.getIssueauthority());
                result.put("icardValidPeriod", mResult.getValidity());
                // Example: registId R1, taskId T9 and remark back give <external
                // storage>/dssp/R1_T9/back/bigImg/idcard.jpg. The segments must match the
                // saveOcrBitmap call above.
                result.put("ImgPath", paths + registId + "_" + taskId + "/" + remark + "/bigImg/idcard.jpg");
                // Location is whatever the static fields of BDLocationService hold at this moment.
                result.put("lat", BDLocationService.latitude);
                result.put("lng", BDLocationService.longitude);
                jsonObject.put("result", result);
                Log.d(TAG, "识别成功");
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("result", jsonObject.toString());
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!boolCheckAppKey) {
                finish();
            }
        } else if (resultCode == RESULT_CANCELED && requestCode == REQ_CODE_CAPTURE) {
            // 识别失败
            Log.d(TAG, "识别失败或取消");
            if (data != null) {
                //返回值
                int errorResult = data.getIntExtra("EXTRA_KEY_RESULT_ERROR_CODE", 0);

                //错误字符串
                String strError = null;
                // 203 and 204 fall through to the same network message; every other listed code
                // has its own.
                switch (errorResult) {
                    case 103:
                        strError = "超过时间限制";
                        break;
                    case 104:
                        strError = "达到设备上限";
                        break;
                    case 202:
                        strError = "其他错误";
                        break;
                    case 203:
                    case 204:
                        strError = "网络错误";
                        break;
                    case 205:
                        strError = "无法识别";
                        break;
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("success", "false");
                    // A null strError makes JSONObject.put drop "message", leaving JSON that holds
                    // only "success".
                    jsonObject.put("message", strError);
                    Log.e(TAG, jsonObject.toString());
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // An unrecognized card, code 205, falls back to the photo camera instead of
                    // returning an error.
                    if (errorResult == 205) {
                        Intent cameraIntent = new Intent(this, ContinuityCameraActivity.class);//拍照上传
                        Bundle cameraBundle = new Bundle();
                        cameraBundle.putString("registId", registId);
                        cameraBundle.putString("taskId", taskId);
                        cameraBundle.putString("remark", remark);
                        cameraBundle.putBoolean("isOpenAlum", isOpenAlum);
                        cameraBundle.putBoolean("isSingleShot", isSingleShot);
                        cameraBundle.putString("singleShotName", name);
                        cameraIntent.putExtras(cameraBundle);
                        startActivityForResult(cameraIntent, REQ_CODE_TAKEPHOTO);
                        // The early return keeps this activity open so the camera's
                        // REQ_CODE_TAKEPHOTO reply can still arrive.
                        return;
                    } else {
                        bundle.putString("result", jsonObject.toString());
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Passes on a cancel that came back with no data.
                setResult(RESULT_CANCELED);
            }

            if (!boolCheckAppKey) {
                finish();
            }
        } else if (requestCode == REQ_CODE_TAKEPHOTO && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            try {
                // The camera's own JSON string becomes the inner "result" object of the reply.
                JSONObject json = new JSONObject(bundle.getString("result"));//拍照的字符串
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("success", "false");
                jsonObject.put("message", "拍照上传");
                // JSONObject.put with a null value removes the key. So unlike the empty strings in
                // the driving-license flow, these lines strip any ID-card fields from the camera
                // JSON.
                json.put("icardName", null);
                json.put("identifyNumber", null);
                json.put("sex", null);
                json.put("nationality", null);
                json.put("address", null);
                json.put("issunigAuthority", null);
                json.put("icardValidPeriod", null);
                jsonObject.put("result", json);
                Log.e(TAG, jsonObject.toString());
                Intent intent = new Intent();
                Bundle b = new Bundle();
                b.putString("result", jsonObject.toString());
                intent.putExtras(b);
                setResult(RESULT_OK, intent);
                finish();
            } catch (Exception e) {
                finish();
                e.printStackTrace();
            }
        } else if (requestCode == REQ_CODE_TAKEPHOTO && resultCode == RESULT_CANCELED) {
            // Leaving the camera closes this activity, and with no result set the caller sees
            // RESULT_CANCELED.
            finish();
        }
    }
}
