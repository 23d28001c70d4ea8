/*
 * Runs a hold-to-talk speech recognition screen and returns the recognized text to the caller. A
 * long press on the button starts an "asr" session and a GetVoiceLevelThread that swaps in a
 * random volume picture every 400 ms. Dragging outside the button area switches the dialog to a
 * cancel hint. Releasing then either cancels the session and drops the text, or stops it and, 2000
 * ms later, returns the collected text as JSON with RESULT_OK and finishes. Recognition events
 * arrive through onEvent, and only final_result segments are appended to stringBuilder. That
 * buffer is shared by the event callback, the touch handler and the timer task, while isRecogition
 * is also read by the picture thread.
 */
package com.zenterex.yipeitong.speek;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.zenterex.yipeitong.R;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音识别>>1.长语音
 */
public class LongSpeakActivity extends Activity implements EventListener {

    private static final String TAG = "LongSpeakActivity";//log的tag
    String dir = Environment.getExternalStorageDirectory() + "/recorder_audios";// 路径
    private EventManager asr;//语音识别事件管理器
    /**
     * Segments are appended in arrival order with no separator. The buffer is replaced by a new
     * one when the user cancels, and the delayed timer task reads it to build the reply.
     */
    StringBuilder stringBuilder = new StringBuilder();//拼接的最终结果
    private String final_result;//最终结果
    private LinearLayout recogitionLL;//语音识别按钮最外层
    private TextView recogitonBtn;// 语音识别按钮上的字
    private LinearLayout containerLL;//对话框容器
    /**
     * Set by the long click and cleared on release. It gates MOVE handling and the send branch of
     * ACTION_UP, and it is the loop condition of GetVoiceLevelThread, which reads it from its own
     * thread.
     */
    boolean isRecogition;// 是否正在录音识别
    private ImageView mIcon;// 对话框左边的话筒图片
    private ImageView mCancel;// 对话框取消提示图片
    private ImageView mVoice;// 对话框的音量动态图
    private TextView mLable;// 对话框上提示的文字
    GetVoiceLevelThread getVoiceLevelThread;// 提示动画的线程
    /**
     * Recomputed on every MOVE while recording, then checked and reset on ACTION_UP, so only the
     * finger's last position decides between cancelling and sending.
     */
    boolean isWanttoCancel;// 是否要取消语音识别
    /**
     * Margin in pixels allowed above and below the button before a drag counts as a cancel. There
     * is no such margin on the left and right.
     */
    private static final int DISTANCE_Y_CANCEL = 50;// 描述：上划取消语音的位置的临界值
    float mTime = 0.000f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bd_longspeak);
        initView();

        // The listener is registered here, before any start() call, so every event of the session
        // reaches onEvent.
        asr = EventManagerFactory.create(this, "asr");
        asr.registerListener(this); //  EventListener 中 onEvent方法

        //长按语音识别按钮,开始录音进行语音识别
        recogitionLL.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // 开始录音
                recogitonBtn.setText(R.string.str_recorder_recording);
                containerLL.setVisibility(View.VISIBLE);
                isRecogition = true;
                start();
                getVoiceLevelThread = new GetVoiceLevelThread();
                getVoiceLevelThread.start();
                return false;
            }
        });
        // 语音识别按钮的触摸监听
        recogitionLL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Coordinates are relative to recogitionLL, so negative values mean the finger is
                // left of or above the button.
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mCancel.setVisibility(View.GONE);
                    // The cancel check comes first, so a release outside the area cancels even
                    // while recording.
                    if (isWanttoCancel) { // 上划 取消录音
                        // 取消识别: the session and the text recognized so far are dropped
                        isWanttoCancel = false;
                        isRecogition = false;
                        asr.send("asr.cancel", "{}", null, 0, 0);
                        stringBuilder = new StringBuilder();
                        containerLL.setVisibility(View.GONE);
                        recogitonBtn.setText(R.string.str_recorder_normal);
                    } else if (isRecogition) { // 正常松手 发送语音
                        isRecogition = false; // ends GetVoiceLevelThread's loop
                        // 开始识别
                        if (getVoiceLevelThread != null && getVoiceLevelThread.isAlive()) {
                            getVoiceLevelThread.interrupt();
                            getVoiceLevelThread = null;
                        }
                        containerLL.setVisibility(View.GONE);
                        recogitonBtn.setText("正在识别");
                        Log.e("LongSpeakActivity", "弹起时的识别结果--->" + stringBuilder.toString());
                        // asr.stop only asks the engine to finish. The last final_result can still
                        // arrive afterwards, which is why the reply is built after a 2000 ms delay
                        // rather than here.
                        stop();
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject contentData = new JSONObject();
                                    contentData.put("success", true);
                                    contentData.put("message", "成功");
                                    JSONObject data = new JSONObject();
                                    data.put("data", stringBuilder.toString());
                                    contentData.put("result", data);
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("result", contentData.toString());
                                    intent.putExtras(bundle);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                timer.cancel(); // its thread ends with its one task
                            }
                        }, 2000);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // MOVE events before the long click fires are ignored, so the cancel hint only
                    // appears during a recording.
                    if (isRecogition) {
                        if (wantToCancel(x, y)) {// 上划 取消录音
                            isWanttoCancel = true;
                            recogitonBtn.setText(R.string.str_recorder_want_cancel);
                            // 改变对话框显示就是提示取消
                            mIcon.setVisibility(View.GONE);
                            mCancel.setVisibility(View.VISIBLE);
                            mVoice.setVisibility(View.GONE);
                            mLable.setVisibility(View.VISIBLE);
                            mLable.setText("松开手指，取消发送");
                        } else {
                            isWanttoCancel = false;
                            // 改变对话框显示就是录音
                            mIcon.setVisibility(View.VISIBLE);
                            mVoice.setVisibility(View.VISIBLE);
                            mLable.setVisibility(View.VISIBLE);
                            mCancel.setVisibility(View.GONE);
                            mIcon.setImageResource(R.drawable.recorder);
                            mLable.setText("手指上划，取消发送");
                            recogitonBtn.setText(R.string.str_recorder_recording);
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * 描述：判断是否取消 判断是否要取消语音识别
     */
    private boolean wantToCancel(int x, int y) {
        // With a width of 300, x = -5 or x = 301 returns true, while x = 0 and x = 300 stay
        // inside.
        if (x < 0 || x > recogitionLL.getWidth()) { // 左右滑动的时候，超过了布局范围
            return true;
        }
        // With a height of 100, y = -50 and y = 150 are still inside, while y = -51 or y = 151
        // returns true.
        if (y < -DISTANCE_Y_CANCEL || y > recogitionLL.getHeight() + DISTANCE_Y_CANCEL) {// 上下滑的时候，超过整个布局范围+50
            return true;
        }
        return false;
    }

    private void initView() {
        recogitionLL = (LinearLayout) findViewById(R.id.recognize_ll);
        recogitonBtn = (TextView) findViewById(R.id.recognize_btn);
        containerLL = (LinearLayout) findViewById(R.id.dialog_contanier);
        mIcon = (ImageView) findViewById(R.id.id_recorder_dialog_icon);
        mCancel = (ImageView) findViewById(R.id.id_recorder_dialog_return);
        mVoice = (ImageView) findViewById(R.id.id_recorder_dialog_voice);
        mLable = (TextView) findViewById(R.id.id_recorder_dialog_label);
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        String logTxt = "";
        // The length check comes first, so events without a binary payload never touch data.
        if (length > 0 && data.length > 0) {
            String result = new String(data, offset, length);
            logTxt += ", 语义解析结果：" + result;
        }
        if (name.equals("asr.ready")) {
            // 引擎准备就绪，可以开始说话
            logTxt += "引擎准备就绪，可以开始说话";
        } else if (name.equals("asr.begin")) {
            // 检测到用户的已经开始说话
            logTxt += "检测到用户的已经开始说话";
        } else if (name.equals("asr.end")) {
            // 检测到用户的已经停止说话
            logTxt += "检测到用户的已经停止说话";
            if (params != null && !params.isEmpty()) {
                logTxt += "params :" + params + "\n";
            }
        } else if (name.equals("asr.partial")) {
            // 临时识别结果, 长语音模式需要从此消息中取出结果
            logTxt += "识别临时识别结果";
            if (params != null && !params.isEmpty()) {
                logTxt += "params :" + params + "\n";
            }
            Log.d(TAG, "Temp Params:" + params);
            // Partial events are parsed too, but parseAsrPartialJsonData only keeps those whose
            // result_type is final_result.
            parseAsrPartialJsonData(params);
        } else if (name.equals("asr.finish")) {
            // 识别结束， 最终识别结果或可能的错误
            logTxt += "识别结束";
            if (params != null && !params.isEmpty()) {
                logTxt += "params :" + params + "\n";
            }
            Log.d(TAG, "Result Params:" + params);
            // The finish event goes through the same parser, so its payload is appended only if it
            // carries a final_result.
            parseAsrPartialJsonData(params);
        }
    }

    private void start() {
        // A LinkedHashMap keeps the keys in insertion order in the JSON sent with asr.start.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        String event = "asr.start";
        params.put("pid", 1536);
        params.put("decoder", 0);
        params.put("vad", "dnn");
        params.put("vad.endpoint-timeout", 0);
        // Audio data and volume events are not requested. The dialog's volume picture is driven by
        // random choice in GetVoiceLevelThread instead.
        params.put("accept-audio-data", false);
        params.put("accept-audio-volume", false);
        String json = new JSONObject(params).toString();
        asr.send(event, json, null, 0, 0);
    }

    private void stop() {
        asr.send("asr.stop", null, null, 0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends any session still open when the activity goes away, including after the timer task
        // calls finish().
        asr.send("asr.cancel", "{}", null, 0, 0);
    }

    private void parseAsrPartialJsonData(String jsonData) {
        Log.d(TAG, "parseAsrPartialJsonData data:" + jsonData);
        // Each call parses the JSON once. For example, final results "ab" then "cd" leave
        // stringBuilder as "abcd".
        AsrPartialJsonData asrPartialJsonData = new Gson().fromJson(jsonData, AsrPartialJsonData.class);
        String resultType = asrPartialJsonData.getResult_type();
        Log.d(TAG, "resultType:" + resultType);
        if (resultType != null) {
            if (resultType.equals("final_result")) {
                // 最终识别结果，展示给用户
                final_result = asrPartialJsonData.getBest_result();
                stringBuilder.append(final_result);
                Log.e(TAG, stringBuilder.toString());
            }
        }
    }

    /**
     * 获取音量大小的线程
     */
    private class GetVoiceLevelThread extends Thread {

        @Override
        public void run() {
            // The flag is checked between sleeps. On release the flag is cleared and interrupt()
            // wakes the sleep. The exception is caught, the loop re-checks the flag and exits, so
            // at most one more picture change is posted.
            while (isRecogition) {
                try {
                    // 每0.4秒刷新一次音量图片
                    Thread.sleep(400);
                    mTime += 0.1;

                    // 在更新UI时要切换到主线程中进行
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 随机选取一张音量图片
                            Random random = new Random();
                            // nextInt(7) gives 0–6, so pictureId is 1–7, which selects drawables v1
                            // to v7.
                            int pictureId = random.nextInt(7) + 1;
                            // Looks up the drawable by its resource name, "v" plus the number, in
                            // this package.
                            int id = getResources().getIdentifier("v" + pictureId, "drawable", getPackageName());
                            mVoice.setImageResource(id);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
