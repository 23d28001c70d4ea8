/*
 * Starts a video call with a chosen remote party and passes along the task details of the call.
 * With a view, the two buttons hide the chooser. The first button opens the peer-to-peer call
 * screen, as the called or calling side depending on the global isVideoing flag, and the second
 * goes through joinLineTwo. joinLineTwo posts the sender id to a web service on a background
 * thread and, from the JSON reply, opens the TRTC caller screen with the signature and app id it
 * returned. callThread is the state shared between joinLineTwo and the OkHttp callbacks, which
 * clear it.
 */
package com.zenterex.yipeitong;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.Config;
import com.zenterex.yipeitong.trtcTencentVideo.TRTCCallerActivity;
import com.zenterex.yipeitong.webrtcVideo.CalledActivity;
import com.zenterex.yipeitong.webrtcVideo.CallerActivity;
import com.zenterex.yipeitong.webrtcVideo.UiUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class channelSelection implements View.OnClickListener {
    private String TAG = "channelSelection";

    /**
     * Set by joinLineTwo, then interrupted and nulled by the request callbacks.
     */
    private Thread callThread = null;
    private View chooserView = null;

    private Button btnChannel1 = null;
    private Button btnChannel2 = null;


    /**
     * Sent unchanged as the Authorization header of the signature request. Callers set it before
     * joinLineTwo, since neither constructor does.
     */
    public String strTokenCurrent = "";

    private Context context;
    private String receiver;
    private String sender;
    private String roomName;
    private OkHttpClient okHttpClient;
    private String strTaskId;
    private String strRegistNo;
    private String strLicenseNo;
    private String strLoginName;
    private String strReceiverRealName;

    /**
     * Builds no view, so chooserView and both buttons stay null. This instance is driven through
     * joinLineTwo, not onClick.
     */
    public channelSelection(Context context, String receiver, String sender, String taskId, String roomName, String registNo, String licenseNo, String loginName, String receiverRealName) {
        okHttpClient = new OkHttpClient();
        this.context = context;
        this.receiver = receiver;
        this.sender = sender;
        this.strTaskId = taskId;
        this.roomName = roomName;
        this.strRegistNo = registNo;
        this.strLicenseNo = licenseNo;
        this.strLoginName = loginName;
        this.strReceiverRealName = receiverRealName;
    }


    /**
     * Needs a view holding btnChannel1 and btnChannel2. initView finds both, wires them to this
     * listener and also creates the HTTP client.
     */
    public channelSelection(View v, Context context, String receiver, String sender, String task_id, String roomName, String regist_no, String license_no, String loginName, String receiverRealName) {
        this.chooserView = v;
        initView(v);
        this.context = context;
        this.receiver = receiver;
        this.sender = sender;
        this.strTaskId = task_id;
        this.roomName = roomName;
        this.strRegistNo = regist_no;
        this.strLicenseNo = license_no;
        this.strLoginName = loginName;
        this.strReceiverRealName = receiverRealName;
    }


    /**
     * Both buttons report to the same onClick, which tells them apart by view id.
     */
    private void initView(View v) {
        okHttpClient = new OkHttpClient();
        btnChannel1 = v.findViewById(R.id.btnChannel1);
        btnChannel1.setOnClickListener(this);
        btnChannel2 = v.findViewById(R.id.btnChannel2);
        btnChannel2.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The chooser is hidden before either branch runs, so it is gone even when the second
        // channel's request later fails.
        this.chooserView.setVisibility(View.GONE);
        if (v.getId() == R.id.btnChannel1) {
            // isVideoing picks the called screen over the caller screen. The called one reads the
            // far side and this side as peerId and socketId.
            if (SampleApplicationLike.isVideoing) {
                Intent intent = new Intent(context, CalledActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("roomName", roomName);
                bundle.putString("peerId", receiver);
                bundle.putString("socketId", sender);
                bundle.putString("taskId", strTaskId);
                bundle.putString("registNo", strRegistNo);
                bundle.putString("licenseNo", strLicenseNo);
                bundle.putString("loginName", strLoginName);
                bundle.putString("receiverRealName", strReceiverRealName);
                intent.putExtras(bundle);
                context.startActivity(intent);
            } else {
                // The caller screen gets the same extras but keeps receiver and sender under their
                // own names.
                Intent intent = new Intent();
                intent.setClass(context, CallerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("roomName", roomName);
                bundle.putString("receiver", receiver);
                bundle.putString("sender", sender);
                bundle.putString("taskId", strTaskId);
                bundle.putString("registNo", strRegistNo);
                bundle.putString("licenseNo", strLicenseNo);
                bundle.putString("loginName", strLoginName);
                bundle.putString("receiverRealName", strReceiverRealName);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        } else if (v.getId() == R.id.btnChannel2) {
            // The second channel ignores isVideoing here; the flag is checked again only in
            // onResponse.
            joinLineTwo();
        }
    }

    public void joinLineTwo() {
        // The thread only builds and enqueues the request. OkHttp runs it on its own threads, so
        // callThread usually ends long before the callbacks interrupt it.
        this.callThread = new Thread(new Runnable() {
            public void run() {
                Log.d(TAG, sender.toString());
                // roomName must be a decimal integer. Otherwise parseInt throws
                // NumberFormatException on this thread and no request is sent. Here sender is both
                // the userID posted and the sender extra.
                getUserSig(sender, context, receiver, sender, Integer.parseInt(roomName), strRegistNo, strLicenseNo);
            }
        });
        this.callThread.start();
    }

    /**
     * Posts a form with a single userID field to the configured service URL and enqueues it, so
     * this method returns at once and the screen opens from onResponse.
     */
    private void getUserSig(String userID, Context context, String receiver, String sender, int roomName, String registNo, String licenseNo) {
        String url = Config.URL_WEB_UTIL;
        FormBody formBody = new FormBody.Builder().add("userID", userID).build();
        Request request = new Request.Builder().header("Authorization", this.strTokenCurrent).url(url).post(formBody).build();
        Call call = okHttpClient.newCall(request);

        Log.d(TAG, formBody.toString());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On network failure no screen opens; the user is told, as checkIsOnline does.
                UiUtil.showToast(context, "网络异常");
                callThread.interrupt();
                callThread = null;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read as text once; string() consumes it.
                String result = response.body().string();
                Log.e(TAG, "result= " + result);
                try {
                    // The reply must be a JSON object with string fields userSig and sdkAppID. A
                    // parse failure or a missing key lands in the catch, where no screen opens and
                    // no message is shown.
                    JSONObject jsonObject = new JSONObject(result);
                    // Either value of isVideoing opens TRTCCallerActivity with the same extras.
                    // roomName is passed as an int, unlike the String roomName given to the
                    // peer-to-peer screens.
                    if (SampleApplicationLike.isVideoing) {
                        Intent intent = new Intent(context, TRTCCallerActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("roomName", roomName);
                        bundle.putString("receiver", receiver);
                        bundle.putString("sender", sender);
                        bundle.putString("taskId", strTaskId);
                        bundle.putString("registNo", registNo);
                        bundle.putString("licenseNo", licenseNo);
                        bundle.putString("loginName", strLoginName);
                        bundle.putString("userSig", jsonObject.getString("userSig"));
                        bundle.putString("appId", jsonObject.getString("sdkAppID"));
                        bundle.putString("receiverRealName", strReceiverRealName);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(context, TRTCCallerActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("roomName", roomName);
                        bundle.putString("receiver", receiver);
                        bundle.putString("sender", sender);
                        bundle.putString("taskId", strTaskId);
                        bundle.putString("registNo", registNo);
                        bundle.putString("licenseNo", licenseNo);
                        bundle.putString("loginName", strLoginName);
                        bundle.putString("userSig", jsonObject.getString("userSig"));
                        bundle.putString("appId", jsonObject.getString("sdkAppID"));
                        bundle.putString("receiverRealName", strReceiverRealName);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                    // Each outcome clears callThread, so none leaves the field pointing at the
                    // finished thread.
                    callThread.interrupt();
                    callThread = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                    callThread.interrupt();
                    callThread = null;
                }
            }
        });
    }
}
