package com.zenterex.yipeitong.speek;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.zenterex.yipeitong.R;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Press-and-hold speech input. A long press starts recognition, sliding off the button cancels it,
 * and releasing stops it. Final results collect in stringBuilder and are passed to every webview
 * as getLongSpeakValue(...).
 */
public class LongSpeak implements EventListener {
    static final String TAG = "LongSpeak";
    String dir = Environment.getExternalStorageDirectory() + "/recorder_audios";
    StringBuilder stringBuilder = new StringBuilder();

    private EventManager asr;//百度语音识别


    public interface ReturnResult {
        void onReturnResult(String stringBuilder);
    }

    private ReturnResult mReturnResult = null;


    private Activity activity;
    private View longSpeakLayout;  // 布局引用

    /**
     * Registers this object with the recognizer; call close() to detach it.
     */
    public LongSpeak(Activity activity, View longSpeakLayout, View bottomLayout) {
        this.activity = activity;
        //初始化百度语音识别
        asr = EventManagerFactory.create(activity, "asr");
        asr.registerListener(this); //  EventListener 中 onEvent方法
        initView(longSpeakLayout, bottomLayout);
    }

    /**
     * Only detaches the listener; it does not send asr.stop or asr.cancel.
     */
    public void close() {
        //退出事件管理器
        asr.unregisterListener(this);
    }
    private ImageView recogitonBtn; //按住说话按钮
    private ImageView imgvIcon;  // 语音图标，
    private ImageView imgvCancel;//取消图标
    private ImageView imgvVoice;//音量表示图标
    private TextView lbLable;//提示文字
    private View containerLL ;//布局


    private void initView(View longSpeakLayout, View bottomLayout) {
        recogitonBtn = bottomLayout.findViewById(R.id.btnLongSpeek);
        containerLL = longSpeakLayout;
        imgvIcon = longSpeakLayout.findViewById(R.id.imgRecorderDialogIcon);
        imgvCancel = longSpeakLayout.findViewById(R.id.imgRecorderDialogReturn);
        imgvVoice = longSpeakLayout.findViewById(R.id.imgRecorderDialogVoice);
        lbLable = longSpeakLayout.findViewById(R.id.lbRecorderDialogHint);

        recogitonBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false, so the long click is not consumed. isRecogition stays true until
                // the finger is lifted.
                containerLL.setVisibility(View.VISIBLE);
                isRecogition = true; // 标识为正在录音
                start();  // 开始录音；
                return false;
            }
        });

        recogitonBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) { //事件处理监听 按住，滑动整个过程
                int x = (int)event.getX();
                int y = (int)event.getY();

                if(event.getAction() == MotionEvent.ACTION_UP){ //如果手指放开
                    containerLL.setVisibility(View.GONE);

                    // Cancel path: discards the session and any text already recognized, and
                    // resets the dialog to its default icon and hint.
                    if(isWanttoCancel){//如果想要取消
                        isWanttoCancel = false;
                        isRecogition = false;

                        containerLL.setVisibility(View.GONE);

                        asr.send("asr.cancel", "{}", null, 0, 0); //用来取消录音
                        stringBuilder = new StringBuilder(); // 清空识别结果

                        imgvIcon.setVisibility(View.VISIBLE);
                        imgvVoice.setVisibility(View.VISIBLE);
                        lbLable.setVisibility(View.VISIBLE);
                        imgvCancel.setVisibility(View.GONE);
                        imgvIcon.setImageResource(R.drawable.recorder);
                        lbLable.setText("手指上划，取消发送");


                    }else if(isRecogition){//未取消
                        isRecogition = false;
                        containerLL.setVisibility(View.GONE);
                        stop(); // 结束录音
                        // The check runs every 1000 ms after release, on the Timer's own thread,
                        // until text has arrived or the engine has finished (asr.finish). It
                        // delivers only text, so an empty result is never delivered.
                        timer = new Timer();
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                if(!stringBuilder.toString().equals("")){
                                    returnResult();
                                    timer.cancel();
                                    timer = null;
                                }else if(isFinished){ // 识别已结束，没有结果
                                    timer.cancel();
                                    timer = null;
                                }
                            }
                        };
                        timer.schedule(timerTask,1000,1000);

                    }
                }else if(event.getAction() == MotionEvent.ACTION_MOVE){ // 如果手指滑动
                    if(isRecogition){
                        // Entering cancel mode also requires the dialog to still be visible.
                        if(wantToCancel(x,y) && containerLL.getVisibility() == View.VISIBLE) //如果想要取消
                        {
                            isWanttoCancel = true;
                            lbLable.setText(R.string.str_recorder_want_cancel);//向上划
                            imgvIcon.setVisibility(View.GONE);
                            imgvCancel.setVisibility(View.VISIBLE);
                            imgvVoice.setVisibility(View.GONE);
                        }else{
                            isWanttoCancel = false;
                            imgvIcon.setVisibility(View.VISIBLE);
                            imgvVoice.setVisibility(View.VISIBLE);
                            lbLable.setVisibility(View.VISIBLE);
                            imgvCancel.setVisibility(View.GONE);
                            imgvIcon.setImageResource(R.drawable.recorder);
                            lbLable.setText("手指上划，取消发送");
                        }
                    }
                }
                return false;
            }
        });
    }



    private static final int DISTANCE_Y_CANCEL = 50;
    /**
     * x and y are in pixels relative to the button. Any horizontal exit cancels, but vertically
     * there is a 50 px margin. For example, with a 120 px tall button, y < -50 or y > 170 cancels.
     */
    private boolean wantToCancel(int x, int y) {
        // 判断触摸是否超出左右区域
        if(x < 0 || x > recogitonBtn.getWidth()){
            return true;
        }

        //判断触摸是否超出上下区域
        if(y < -DISTANCE_Y_CANCEL || y > recogitonBtn.getHeight() + DISTANCE_Y_CANCEL){
            return true ;
        }

        return false;
    }

    boolean isRecogition, isWanttoCancel;
    volatile boolean isFinished; // asr.finish has come for this press

    private void start() {
        // Each press starts from an empty result so text from earlier presses is not resent,
        // and ends a check still waiting for the earlier press.
        Timer lastTimer = timer;
        if (lastTimer != null) lastTimer.cancel();
        isFinished = false;
        stringBuilder = new StringBuilder(); //清空识别结果
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // 按照 参数名，参数值 的格式进行设置
        // 1.识别的语言模型(1536表示输入普通话搜索模型；1737表示英语模型)

        params.put("pid", 1536);
        // 2.设置语音识别引擎解码资源的方式 (值为0表示使用内置离线资源的引擎解码，值为1表示使用外部资源)
        params.put("decoder", 0);
        // 3.开启语音活动检测功能 (基于音频能量)(dnn为开启基于DNN的语音活动检测；
        //                              none;空字符串为不开启VAD功能)
        params.put("vad", "dnn");
        // 4.语音活动检测的静默时间
        params.put("vad.endpoint-timeout", 0);  // 已经设置手动检测
        // 5.是否接受音频回调(true表示接受回调，false表示不接受)
        params.put("accept-audio-data", true);
        // 6.启动时是否接受音量回调(true表示接受回调，false表示不接受)
        params.put("accept-audio-volume", true);

        String json = new JSONObject(params).toString();
        asr.send("asr.start", json, null, 0, 0);
    }

    /**
     * 停止录音，手指放开后调用此方法
     */
    public void stop() {
        // Results can still arrive after this call, which is why the release handler waits before
        // reading stringBuilder.
        asr.send("asr.stop", null, null, 0, 0);
    }

   // 基本算是重写了EventListener的抽象函数
    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {

        String logTxt = "";
        if (length > 0 && data.length > 0) {
            logTxt += ", 语义解析结果：" + new String(data, offset, length);
        }

        if (name.equals("asr.ready")) {
            //引擎准备就绪，可以开始说话
            logTxt += "引擎准备就绪，可以开始说话";
        } else if (name.equals("asr.begin")) {
            //检测到用户的已经开始说话
            logTxt += "检测到用户的已经开始说话";
            Log.d(TAG, "检测到用户的已经开始说话" + params);

        } else if (name.equals("asr.volume")) {
            //音量回调，按音量切换图标
            try {
                JSONObject json = new JSONObject(params);
                // volume-percent 0..100 becomes 0..10 by integer division and is capped at 7
                // below, choosing drawables v0..v7. For example, 85 gives 8, then 7, so "v7".
                int volume = json.getInt("volume-percent")/10;
                 // The icon change is posted to the UI thread because views may only be touched
                 // there.
                 activity.runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         int level = volume > 7 ? 7 : volume;
                         String drawableName = "v"+level;
                         int id = activity.getResources().getIdentifier(drawableName, "drawable",activity.getPackageName());
                         imgvVoice.setImageResource(id);
                     }
                 });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        else if (name.equals("asr.end")) {
            //检测到用户的已经停止说话
            logTxt += "检测到用户的已经停止说话";
            if (params != null && !params.isEmpty()) {
                logTxt += "params :" + params + "\n";
            }
            Log.d(TAG, "检测到用户的已经停止说话" + params);

        } else if (name.equals("asr.partial")) {
            //返回引擎的临时识别结果，即机器对语音不断的识别
            //回调的结果是最终的结果，中间的过程无需关心
            logTxt += "识别临时识别结果";
            if (params != null && !params.isEmpty()) {
                logTxt += "params :" + params + "\n";
            }

            Log.d(TAG, "识别临时识别结果" + params);

            // Only asr.partial events feed the result; asr.finish only ends the release check.
            parseAsrPartialJsonData(params);

        }else if (name.equals("asr.finish")) {
            //识别引擎结束并返回结果。在知道用户说话结束，识别引擎根据用户的说话内容返回最终的识别结果，回调参数"params"中包括所有的结果和其他状态码
            logTxt += "识别结束";
            if (params != null && !params.isEmpty()) {
                logTxt += "params :" + params + "\n";
            }

            Log.d(TAG, "识别结束" + params);
            isFinished = true;
        }

    }


    private void parseAsrPartialJsonData(String data) {

        Log.d(TAG, "parseAsrPartialJsonData data:" + data);
        // Each final_result sentence is appended in arrival order; partial hypotheses are dropped
        // by handleResult.
        String results_recognition = handleResult(data);
        if (results_recognition != null){
            stringBuilder.append(results_recognition);
            Log.d(TAG, "提取的识别结果" + stringBuilder.toString());
        }
    }

    /**
     * Returns null on a non-zero error, a non-final result_type, a missing key or malformed JSON;
     * the last two arrive as JSONException.
     */
    private String handleResult(String js){
        try {
            JSONObject jsonObject = new JSONObject(js);

            int error = jsonObject.getInt("error");
            if(error==0){

                String result_type = jsonObject.getString("result_type");
                if (result_type != null && result_type.equals("final_result")) {
                    return jsonObject.getString("best_result");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG,"识别失败！");
        }
        return null;
    }



    public void setOnReturnResultListener(ReturnResult mReturnResult) {
        this.mReturnResult = mReturnResult;
    }


    //timer 相关
    private Timer timer;
    private TimerTask timerTask;


    private String final_result;

    /**
     * Sends the same text to every open webview, then to the return-result listener. Any failure,
     * including from evalJS, is printed and swallowed, so nothing is retried.
     */
    private void returnResult() {
        Log.e(TAG, "弹起时的识别结果--->" + stringBuilder.toString());
        try {
            ArrayList<IWebview> iWebviews = SDK.obtainAllIWebview();
            for (int i = 0; i < iWebviews.size(); i++) {
                final IWebview eachWebview = iWebviews.get(i);
                // 识别结果作为转义后的字符串字面量传给页面
                String callback = "getLongSpeakValue(" + JSONObject.quote(stringBuilder.toString()) + ")";
                eachWebview.evalJS(callback);
            }
        } catch (Exception e) {
            System.out.println("long speak error:" + e.toString());
        }
        if (mReturnResult != null) {
            mReturnResult.onReturnResult(stringBuilder.toString());
        }
    }
}
