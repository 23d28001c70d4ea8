/*
 * Places an outgoing TRTC video call over the shared WebSocket client and waits for the callee.
 * onCreate() registers as the socket's ITRTCCallingHelper, reads the call details and sends a
 * create-room request. The server's reply arrives in onCreateRoom(), which sends the invitation.
 * onAccept() opens TRTCMainActivity with the same details, while onRefuse(), the cancel button and
 * a MY_RECEIVER broadcast close the screen. A ring plays on its own thread until onDestroy(),
 * which sends a cancel unless boolIsCancelPressed shows one was already sent or the call was
 * accepted.
 */
package com.zenterex.yipeitong.trtcTencentVideo;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zenterex.yipeitong.R;
import com.zenterex.yipeitong.SDK_WebApp;
import com.zenterex.yipeitong.SharedPreferencesUtils;
import com.zenterex.yipeitong.utils.WEBUtils;
import com.zenterex.yipeitong.webrtcVideo.SequenceEncoderMp4;
import com.zenterex.yipeitong.webrtcVideo.UiUtil;
import com.dalsanor.webrtclib.ws.ITRTCCallingHelper;
import com.dalsanor.webrtclib.ws.JsonUtils;
import com.dalsanor.webrtclib.ws.WebSocketClient;
import com.tencent.liteav.demo.trtc.TRTCMainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TRTCCallerActivity extends AppCompatActivity implements ITRTCCallingHelper {
    private static final String TAG = "TRTCCallerActivity";
    private static final String LOGIN_PATH = "Login";
    private WebSocketClient webSocket;
    private String socketId;
    private String peerId;
    /**
     * Holds the room number as an int from the extras; it is sent to the server as its decimal
     * string.
     */
    private int roomName;
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Set once a cancel has been sent or the call has been accepted, so onDestroy() does not send
     * another cancel.
     */
    private boolean boolIsCancelPressed = false;
    SequenceEncoderMp4 sequenceEncoder;
    View callingCantainer;
    LinearLayout cancelLL;
    TextView userNameTv;
    LinearLayout lintLL;
    private String strReceiverRealName;
    private String strLicenseNo;
    private String userSig;
    private String strRegistNo;
    private String strTaskId;
    private String strAppId;
    private String strLoginName;
    private TRTCMainActivity tRTCMainActivity;
    // 自定义的接收电话挂断广播，关闭本Activity
    public MyReceiver receiver = null;
    private Thread tRing = null;//定义线程

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //点亮屏幕并显示在锁屏上层
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.trtc_video_caller);

        webSocket = SDK_WebApp.webSocket;
        // The helper is registered before initData() sends the create-room request, so the
        // server's reply finds this activity.
        webSocket.setITRTCCallingHelper(this);
        webSocket.strType = "TRTC";
        initView();
        //申请权限
        ActivityCompat.requestPermissions(this, permissions, 1);
        initData();

        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        //Receiver的IntentFilter action跟广播的action一致，且广播中未指明package，接收器可以不指定包名
        filter.addAction("android.intent.action.MY_RECEIVER");
        //注册接收器
        registerReceiver(receiver, filter);
        //打电话的铃声
        tRing = new Thread(new Runnable() {
            @Override
            public void run() {
                WEBUtils.showRing(true, TRTCCallerActivity.this);
            }
        });
        tRing.start();

    }

    /**
     * 初始化数据
     */
    private void initData() {
        Intent tIntent = getIntent();
        // Without an intent nothing is read and no room is created, so the screen only rings until
        // it is cancelled.
        if (tIntent == null) return;
        webSocket.strType = "TRTC";
        Bundle tBundle = tIntent.getExtras();
        strLicenseNo = tBundle.getString("licenseNo");
        strRegistNo = tBundle.getString("registNo");
        // roomName is read with getInt, so the sender must store it as an int; a missing key
        // yields 0.
        roomName = tBundle.getInt("roomName");
        // The extras key sender becomes socketId and receiver becomes peerId; both go into every
        // cancel and invite message.
        socketId = tBundle.getString("sender");
        peerId = tBundle.getString("receiver");
        userSig = tBundle.getString("userSig");
        strTaskId = tBundle.getString("taskId");
        strLoginName = tBundle.getString("loginName");
        strAppId = tBundle.getString("appId");
        strReceiverRealName = tBundle.getString("receiverRealName");
        Log.d(TAG, "roomName= " + roomName + ",sender= " + socketId + ",receiver= " + peerId + ",licenseNo=" + strLicenseNo + ",registNo="+strRegistNo+",taskId="+strTaskId+",loginName="+strLoginName);

        userNameTv.setText(strReceiverRealName);
        // Starts the handshake; the server's reply comes back through onCreateRoom().
        createRoom(roomName);
    }

    private void initView() {
        callingCantainer = findViewById(R.id.calling_cantainer);
        userNameTv = (TextView) findViewById(R.id.user_name_tv);
        lintLL = (LinearLayout) findViewById(R.id.calling_lint_ll);
        cancelLL = (LinearLayout) findViewById(R.id.calling_cancel_ll);
        cancelLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before finish() so that onDestroy() does not send the cancel a second time.
                boolIsCancelPressed = true;
                //取消拨打
                webSocket.sendText(JsonUtils.sendCancle("TRTC", socketId, peerId, strLicenseNo));
                finish();
            }
        });
    }


    public void createRoom(int room) {
        Log.d(TAG, WEBUtils.UserNAME);
        // The room number is sent as a string, e.g. 1234 becomes 1234 in text, with
        // WEBUtils.UserNAME as the creator.
        webSocket.sendText(JsonUtils.sendCreateRoom(WEBUtils.UserNAME, String.valueOf(room)));
    }


    public void disConnected() {
        UiUtil.showToast(TRTCCallerActivity.this, "已断开连接");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ring is stopped before its thread is interrupted and cleared.
        WEBUtils.stopRing();//关闭电话
        tRing.interrupt();
        tRing = null;
        //重新生成随机生成UUID
        SharedPreferencesUtils.setParam(this, "uuid",
                UUID.randomUUID().toString());
        // Covers exits other than the cancel button or an accepted call, e.g. the MY_RECEIVER
        // broadcast or onRefuse(), so the callee is told the call is off.
        if (boolIsCancelPressed == false) {
            webSocket.sendText(JsonUtils.sendCancle("TRTC", socketId, peerId, strLicenseNo));
        }
        //注销广播
        unregisterReceiver(receiver);
        webSocket.setITRTCCallingHelper(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1008 is handled. On API 23 and later the overlay permission is checked
        // again with canDrawOverlays rather than taken from resultCode.
        if (requestCode == 1008) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, "权限授予失败，无法开启悬浮窗", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "权限授予成功！", Toast.LENGTH_SHORT).show();
                    //有悬浮窗权限开启服务绑定 绑定权限
                    tRTCMainActivity.showWindowManager();
                }
            }
        }
    }

    /**
     * 接听电话
     *
     * @param peerId
     */
    @Override
    public void onAccept(String peerId) {
        // Posted to the UI thread because it starts an activity from a socket callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Calling Accept Method");
                // Marks the call as answered so no cancel is sent when this screen is later
                // destroyed; this activity itself is not finished here.
                boolIsCancelPressed = true;
                WEBUtils.stopRing();
                Intent intent = new Intent(TRTCCallerActivity.this, TRTCMainActivity.class);
                intent.putExtra("licenseNo", strLicenseNo);
                intent.putExtra("registNo", strRegistNo);
                // The roomId, userId, AppScene and userSig keys match those TRTCLoginActivity
                // sends. roomId carries the int room and userId this side's socketId.
                intent.putExtra("roomId", roomName);
                intent.putExtra("userId", socketId);
                // receiverName takes the peerId passed to onAccept, not the field of the same
                // name.
                intent.putExtra("receiverName", peerId);
                intent.putExtra("AppScene", 0);
                intent.putExtra("sdkAppId", strAppId);
                intent.putExtra("userSig", userSig);
                intent.putExtra("taskId", strTaskId);
                intent.putExtra("loginName", strLoginName);
                intent.putExtra("receiverRealName", strReceiverRealName);
                Log.d(TAG, "Calling Accept Comingin");
                startActivity(intent);
            }
        });
    }

    /**
     * 拒绝接听
     */
    @Override
    public void onRefuse() {
        UiUtil.showToast(TRTCCallerActivity.this, "对方拒绝了你的连接请求");
        finish();
    }

    @Override
    public void onClose() {

    }

    /**
     * 已发起拨打TRTC加入房间请求，收到服务器回复后，发送SDK加入房间邀请
     *
     */
    @Override
    public void onCreateRoom() {
        // The invite list holds the single entry WEBUtils.strUserId, and the room number is again
        // sent as a string.
        List<String> tInviteList = new ArrayList<String>();
        tInviteList.add(WEBUtils.strUserId);
        webSocket.sendText(JsonUtils.sendInvaite("TRTC", socketId, peerId, String.valueOf(roomName), strRegistNo, strLicenseNo, tInviteList));
    }


    /**
     * Any broadcast with action android.intent.action.MY_RECEIVER ends the call screen;
     * onDestroy() then sends a cancel unless one was already sent.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //调用close结束Activity
            finish();
        }
    }
}
