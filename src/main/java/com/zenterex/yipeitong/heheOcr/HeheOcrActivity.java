/*
 * Dispatches an OCR request by its "name" extra to one of four card activities and relays that
 * activity's answer to its own caller. onCreate maps the name to an activity class and forwards
 * registId, remark, taskId and name, with ocrType fixed at 1 and the album off. It waits under
 * request code 1006. onActivityResult passes an OK result's Intent through unchanged and closes on
 * cancel.
 */
package com.zenterex.yipeitong.heheOcr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenterex.yipeitong.heheOcr.BankCardMoudule.BankCardActivity;
import com.zenterex.yipeitong.heheOcr.DriveLicenseModule.DriveLicenseActivity;
import com.zenterex.yipeitong.heheOcr.IDCardModule.IdCardActivity;
import com.zenterex.yipeitong.heheOcr.VehicleLicenseModule.VehicleLicenseActivity;

public class HeheOcrActivity extends Activity {
    private static final String TAG = "HeheOcrActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the activity was recreated while the module it started was in
        // front. No second scan starts, and the module's result still arrives in onActivityResult.
        if (savedInstanceState == null) {
            Log.e(TAG, "合合OCR被调用——————————");

            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                try {
                    // A missing "name" makes the string switch throw, and the catch below prints
                    // it and closes, cancelled.
                    String ocrName = bundle.getString("name");
                    String registId = bundle.getString("registId");
                    String remark = bundle.getString("remark");
                    String taskId = bundle.getString("taskId");
                    Log.e(TAG, "ocrType= " + 1);
                    Log.e(TAG, "name =  " + ocrName);

                    Intent intent = new Intent();
                    // For a name outside the four, ocrType stays -1 and the intent gets neither a
                    // class nor an action. startActivityForResult cannot resolve such an intent,
                    // and the resulting exception reaches the catch, which closes this activity.
                    int ocrType = -1;
                    switch (ocrName) {
                        case "vehiclelicense":
                            ocrType = 0;
                            break;
                        case "idcard":
                            ocrType = 1;
                            break;
                        case "bankcard":
                            ocrType = 2;
                            break;
                        case "drivelicense":
                            ocrType =3;
                            break;
                    }

                    switch (ocrType) {
                        case 0:
                            intent.setClass(this, VehicleLicenseActivity.class);
                            System.out.println("vehiclelicense selected");
                            break;
                        case 1:
                            intent.setClass(this, IdCardActivity.class);
                            break;
                        case 2:
                            intent.setClass(this, BankCardActivity.class);
                            break;
                        case 3:
                            intent.setClass(this, DriveLicenseActivity.class);
                            break;
                    }

                    Bundle moduleBundle = new Bundle();
                    moduleBundle.putString("registId", registId);
                    moduleBundle.putString("remark", remark);
                    moduleBundle.putString("taskId", taskId);
                    //类型都是 相机
                    moduleBundle.putInt("ocrType", 1);
                    //都不打开相册
                    moduleBundle.putBoolean("isOpenAlum", false);
                    moduleBundle.putString("name", ocrName);
                    intent.putExtras(moduleBundle);

                    // Only code 1006 is matched as success in onActivityResult.
                    startActivityForResult(intent, 1006);
                } catch (Exception e) {
                    System.out.println("heheOCR初始化失败：" + e.toString());
                    finish();
                }

            } else {
                Log.e(TAG, "拿不到值");
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A recreated instance finds this state in onCreate and starts no second scan.
        outState.putString("result", "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.e(TAG, "onDestroy被调用——————————");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("onActivityResult", "heheocr-> resultCode: " + Integer.toString(resultCode));

        // The module's Intent is forwarded as it is, so the caller receives the module's "result"
        // JSON extra unchanged.
        if (resultCode == RESULT_OK && requestCode == 1006) {
            Log.d(TAG, "识别结果已返回");

            setResult(Activity.RESULT_OK, data);
            finish();
        } else if (resultCode == RESULT_CANCELED) {
            // A cancel under any request code closes this activity with the default cancelled
            // result.
            finish();
        }
    }
}
