/*
 * Opens a speech recognizer dialog as soon as the activity is created and returns the recognized
 * text to the caller. Result segments are stored by their "sn" number in arrival order. When the
 * last segment arrives, they are joined, "," and "。" are stripped, and the text is wrapped as
 * {success, message, result:{data}} and returned with RESULT_OK before the activity finishes. An
 * error returns the same shape with success false and empty data.
 */
package com.zenterex.yipeitong.speek;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeakActivity extends Activity {
    private StringBuffer mBuffer;
    RecognizerDialog mDialog;
    /**
     * Insertion order keeps segments in arrival order. A repeated sn replaces the earlier text but
     * keeps its original position. A failed parse stores the text under a null key, which a
     * HashMap accepts.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();//语音解析的集合(有序存取)
    private TextView tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startVoice();
    }

    /**
     * 开始语音识别，结果通过setResult返回给调用方
     */
    public void startVoice() {
        //1.获取dialog控件
        mDialog = new RecognizerDialog(this, null);
        //2.添加传递数据时的解析类型
        mDialog.setParameter("language", "zh_cn"); //设置成中文
        //3.初始化字符串集合
        mBuffer = new StringBuffer();
        //4.添加dialog的回调监听方法，对数据进行解析
        mDialog.setListener(mRecognizerDialogListener);
        //5.显示dialog界面
        mDialog.show();
        mDialog.setCancelable(false);
    }

    protected String processData(String data) {
        Log.e("SpeakActivity", data);
        StringBuffer sb = new StringBuffer();
        return sb.toString();
    }

    /**
     * 科大讯飞Dialog监听回调
     */
    RecognizerDialogListener mRecognizerDialogListener = new RecognizerDialogListener() {
        @Override
        public void onResult(RecognizerResult recognizerResult, boolean isLast) {
            String results = recognizerResult.getResultString();
            System.out.println(" 没有解析的 :" + results);
            String text=JsonParser.parseIatResult(results);
            System.out.println(" 解析后的 :" + text);

            String sn = null;//sn解析的json数组编号
            try {
                JSONObject jsonObject = new JSONObject(recognizerResult.getResultString());
                // optString yields an empty string when the field is absent, so sn stays null only
                // when the JSON itself fails to parse.
                sn = jsonObject.optString("sn");//获取编号
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mIatResults.put(sn, text);
            if (!isLast) {
                return; // more segments of this utterance follow
            }
            // Reached only on the last segment, so the whole utterance is joined once.
            StringBuffer resultBuffer = new StringBuffer();
            //5.遍历集合
            for (String keys : mIatResults.keySet()) {
                resultBuffer.append(mIatResults.get(keys));
            }
            // Only the ASCII comma and "。" are removed. For example, "今天,天气好。" becomes "今天天气好",
            // while a full-width "，" is kept.
            String value = resultBuffer.toString().replace(",", "");
            String recognized = value.replace("。", "");


            try {
                JSONObject contentData = new JSONObject();
                contentData.put("success", true);
                contentData.put("message", "成功");
                JSONObject data = new JSONObject();
                data.put("data", recognized);
                contentData.put("result", data);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("result", contentData.toString());
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                mDialog.dismiss();
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onError(SpeechError speechError) {
            try {
                JSONObject contentData = new JSONObject();
                contentData.put("success", false);
                contentData.put("message", "识别失败");
                JSONObject data = new JSONObject();
                data.put("data", "");
                contentData.put("result", data);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("result", contentData.toString());
                intent.putExtras(bundle);
                // Failure also uses RESULT_OK, so callers must read the "success" field to tell
                // the two cases apart.
                setResult(RESULT_OK, intent);
                mDialog.dismiss();
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
