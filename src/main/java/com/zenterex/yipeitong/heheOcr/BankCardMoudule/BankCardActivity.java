/*
 * Runs one bank-card capture for a caller and hands back a JSON string in the "result" extra.
 * onCreate copies the caller's extras into fields and, by ocrType, starts either a CCR scanner
 * screen under REQ_CODE_CAPTURE or ContinuityCameraActivity under REQ_CODE_TAKEPHOTO.
 * onActivityResult branches on the request and result code pair. A scan saves the trimmed image
 * and returns the card fields, location and image path. An unrecognised card (code 205) falls back
 * to the photo screen, whose JSON is rewrapped with the card keys removed and a message marking a
 * photo upload.
 */
package com.zenterex.yipeitong.heheOcr.BankCardMoudule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;

import com.zenterex.yipeitong.R;
import com.zenterex.yipeitong.camera2.ContinuityCameraActivity;
import com.zenterex.yipeitong.service.BDLocationService;
import com.zenterex.yipeitong.utils.ImageUtil;
import com.intsig.ccrengine.CCREngine;
import com.intsig.ccrengine.ISCardScanActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BankCardActivity extends Activity {
    /**
     * REQ_CODE_CAPTURE tags the scanner screens started by useCamare. REQ_CODE_TAKEPHOTO tags
     * ContinuityCameraActivity, whether it is started from onCreate or as the fallback after error
     * 205.
     */
    private static final int REQ_CODE_CAPTURE = 100;
    private static final int REQ_CODE_TAKEPHOTO = 101;

    private static final String TAG = "BankCardActivity";
    private static final String APP_KEY = "YOUR_CCR_APP_KEY";

    /**
     * These fixed paths are handed to the scanner, so every scan targets the same two files.
     * onActivityResult reads the trimmed image back from BANKCARD_TRIM_DIR.
     */
    public static final String BANKCARD_TRIM_DIR = Environment.getExternalStorageDirectory() + "/idcardscan/trimedcard.jpg";
    public static final String BANKCARD_ORG_DIR = Environment.getExternalStorageDirectory() + "/idcardscan/origianlcard.jpg";

    //用于app key检测，开发者无需关注。
    public static boolean boolCheckAppKey = false;

    /**
     * registId, taskId and remark build the save folder registId_taskId/remark/bigImg and the
     * reported ImgPath. They are also forwarded to ContinuityCameraActivity.
     */
    String registId;
    String remark;
    String taskId;
    /**
     * Used only when building the extras for the 205 fallback. Cases 3 and 4 set it after starting
     * the scanner.
     */
    boolean isOpenAlum;
    int ocrType;
    /**
     * Set to true in onCreate. Together with name, it is forwarded to the photo screen as
     * isSingleShot and singleShotName.
     */
    boolean isSingleShot;
    String name;


    /**
     * Root of the ImgPath reported to the caller: paths +
     * registId_taskId/remark/bigImg/bankcard.jpg.
     */
    private static final String paths = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dssp/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A launch with no extras leaves bundle null, so the first getString throws a
        // NullPointerException.
        Bundle bundle = getIntent().getExtras();
        registId = bundle.getString("registId");
        remark = bundle.getString("remark");
        taskId = bundle.getString("taskId");
        // getInt returns 0 when the key is absent. Zero, or any value outside 1..5, matches no
        // case below, so no screen is started.
        ocrType = bundle.getInt("ocrType");
        isOpenAlum = bundle.getBoolean("isOpenAlum");

        isSingleShot = true;
        name = bundle.getString("name");

        // A recreated instance (saved state) relaunches nothing: the scanner or camera it started
        // is still in front, and that screen's result still arrives in onActivityResult.
        if (savedInstanceState == null) {
            // Case 1 opens the plain scanner. Cases 3 and 4 open the preview scanner and differ
            // only in the isOpenAlum value kept for the fallback. Cases 2 and 5 go straight to
            // ContinuityCameraActivity with the album off or on.
            switch (ocrType) {
                case 1:
                    //相机识别
                    useCamare(false);
                    break;
                case 2:
                    //view界面识别  每个activity自己处理
                    Intent cameraIntent = new Intent(BankCardActivity.this, ContinuityCameraActivity.class);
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
                case 3:
                    //相机识别
                    useCamare(true);
                    // Assigning after startActivityForResult still comes before any result,
                    // because results are delivered later on the main thread.
                    isOpenAlum = false;
                    break;
                case 4:
                    useCamare(true);
                    isOpenAlum = true;
                    break;
                case 5:
                    //view界面识别  每个activity自己处理
                    Intent cameraWithAlbumIntent = new Intent(BankCardActivity.this, ContinuityCameraActivity.class);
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
     * preview picks PreviewActivity over ISCardScanActivity. Both get the same extras and answer to
     * REQ_CODE_CAPTURE.
     */
    public void useCamare(boolean preview) {
        Intent openCameraIntent = new Intent(this, ISCardScanActivity.class);
        if (preview) {
            openCameraIntent = new Intent(this, PreviewActivity.class);
        }

        //打开或者关闭返回键。
        openCameraIntent.putExtra("EXTRA_KEY_SHOW_CLOSE", true);
        //横向竖向识别 : ORIENTATION_VERTICAL 竖向 ORIENTATION_HORIZONTAL 横向
        openCameraIntent.putExtra("EXTRA_KEY_ORIENTATION", "ORIENTATION_HORIZONTAL");
        //动画颜色
        openCameraIntent.putExtra("EXTRA_KEY_COLOR_MATCH", 0xFF2a7df3);
        openCameraIntent.putExtra("EXTRA_KEY_COLOR_NORMAL", 0xFF01d2ff);

        openCameraIntent.putExtra("EXTRA_KEY_TIPS", getResources().getString(R.string.cui_preview_commment_title));

        openCameraIntent.putExtra("EXTRA_KEY_APP_KEY", APP_KEY);

        //开启银行卡号截图功能
        openCameraIntent.putExtra("EXTRA_KEY_GET_NUMBER_IMG", true);
        //获取裁边后的银行卡图片
        openCameraIntent.putExtra("EXTRA_KEY_GET_TRIMED_IMG", BANKCARD_TRIM_DIR);
        //获取拍摄的银行卡原图
        openCameraIntent.putExtra("EXTRA_KEY_GET_ORIGINAL_IMG", BANKCARD_ORG_DIR);
        startActivityForResult(openCameraIntent, REQ_CODE_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Scanner success. data and its EXTRA_KEY_RESULT are read without a null check.
        if (resultCode == RESULT_OK && requestCode == REQ_CODE_CAPTURE) {
            JSONObject lastJsonObject = null;

            CCREngine.ResultData resultData = (CCREngine.ResultData) data.getSerializableExtra("EXTRA_KEY_RESULT");

            String trimedPath = BANKCARD_TRIM_DIR;

            // The thumbnail is bounded to 960x1280. If it comes back null, the full file is
            // decoded instead. Either way the image is compressed and saved as "bankcard" under
            // registId_taskId/remark/bigImg.
            Bitmap result = ImageUtil.getImageThumbnail(trimedPath, 960, 1280);
            if (result != null) {
                byte[] compressedImg = ImageUtil.compressImage(result);
                ImageUtil.saveOcrBitmap(compressedImg, registId + "_" + taskId + "/" + remark + "/bigImg",
                        "bankcard", false);
            } else {
                byte[] compressedImg = ImageUtil.compressImage(BitmapFactory.decodeFile(trimedPath));
                ImageUtil.saveOcrBitmap(compressedImg, registId + "_" + taskId + "/" + remark + "/bigImg",
                        "bankcard", false);
            }

            try {

                // Resulting shape: {"success":"true","message":…,"result":{bankAccount,
                // cardholdname, cardIssuer, cardIssureCode, ImgPath, lat, lng}}.
                JSONObject resultObj = new JSONObject();

                resultObj.put("success", "true");
                resultObj.put("message", "成功");

                // 识别出的银行卡信息
                lastJsonObject = new JSONObject();
                lastJsonObject.put("bankAccount", resultData.getCardNumber());
                lastJsonObject.put("cardholdname", resultData.getCardHolderName());
                lastJsonObject.put("cardIssuer", resultData.getCardInsName());
                lastJsonObject.put("cardIssureCode", resultData.getCardInsId());
                lastJsonObject.put("ImgPath", paths + registId + "_" + taskId + "/" + remark + "/" + "bigImg" + "/" + "bankcard" + ".jpg");
                //位置信息
                lastJsonObject.put("lat", BDLocationService.latitude);
                lastJsonObject.put("lng", BDLocationService.longitude);

                resultObj.put("result", lastJsonObject);

                Log.d(TAG, "识别成功");

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("result", resultObj.toString());
                intent.putExtras(bundle);

                setResult(RESULT_OK, intent);
                finish();

            } catch (JSONException e) {
                e.printStackTrace();
            }
            //如果不是授权版本，直接退出。
            if (!boolCheckAppKey) {
                finish();
            }
        } else if (resultCode == RESULT_CANCELED && requestCode == REQ_CODE_CAPTURE) {
            Log.d(TAG, "识别失败或取消，请参考返回错误码说明");
            String error = null;
            if (data != null) {

                // A missing code reads as 0. Codes not listed leave error null, and JSONObject.put
                // with a null value drops the key, so the reply then has no "message".
                int err_code = data.getIntExtra("EXTRA_KEY_RESULT_ERROR_CODE", 0);

                switch (err_code) {
                    case 202:
                        error = "其他错误";
                        break;
                    case 203:
                    case 204:
                        error = "网络错误";
                        break;
                    case 205:
                        error = "无法识别";
                        break;
                    case 103:
                        error = "超过时间限制";
                        break;
                    case 104:
                        error = "达到设备上限";
                        break;
                }

                JSONObject lastJsonObject = null;

                Intent intent = new Intent();
                try {

                    lastJsonObject = new JSONObject();

                    lastJsonObject.put("success", "false");
                    lastJsonObject.put("message", error);

                    Log.e(TAG, lastJsonObject.toString());

                    Bundle bundle = new Bundle();

                    // On 205 this activity stays open so the photo screen's answer reaches the
                    // REQ_CODE_TAKEPHOTO branches. The early return skips the finish() below.
                    if (err_code == 205) {
                        //跳转到另一个activity
                        intent.setClass(BankCardActivity.this, ContinuityCameraActivity.class);

                        bundle.putString("registId", registId);
                        bundle.putString("taskId", taskId);
                        bundle.putString("remark", remark);
                        bundle.putBoolean("isOpenAlum", isOpenAlum);
                        bundle.putBoolean("isSingleShot", isSingleShot);
                        bundle.putString("singleShotName", name);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, REQ_CODE_TAKEPHOTO);
                        return; //设置之后直接返回，不然后面要执行一个finish
                    } else {
                        bundle.putString("result", lastJsonObject.toString());
                        intent.putExtras(bundle);

                        // Other errors still return RESULT_OK, so the caller tells failure from
                        // "success":"false", not from the result code.
                        setResult(RESULT_OK, intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Without data there is no error code or JSON, only a cancelled result.
                setResult(RESULT_CANCELED);
            }

            if (!boolCheckAppKey) {
                finish();
            }
        } else if (requestCode == REQ_CODE_TAKEPHOTO && resultCode == RESULT_OK) {

            Bundle bundle = data.getExtras();

            JSONObject decJson;

            try {
                decJson = new JSONObject(bundle.getString("result"));

                JSONObject errorjsonObject = null;

                errorjsonObject = new JSONObject();

                errorjsonObject.put("success", "false");
                errorjsonObject.put("message", "拍照上传");

                decJson.put("bankAccount", null);
                decJson.put("cardholdname", null);
                decJson.put("cardIssuer", null);
                decJson.put("cardIssureCode", null);

                errorjsonObject.put("result", decJson);

                Log.e(TAG, errorjsonObject.toString());

                Intent intent = new Intent();
                Bundle resultBundle = new Bundle();
                resultBundle.putString("result", errorjsonObject.toString());
                intent.putExtras(resultBundle);

                setResult(RESULT_OK, intent);
                finish();
            } catch (Exception e) {
                finish();
                e.printStackTrace();
            }
        } else if (requestCode == REQ_CODE_TAKEPHOTO && resultCode == RESULT_CANCELED) {
            // Cancelling the photo screen also ends this capture, again with the default cancelled
            // result.
            finish();
        }
    }
}
