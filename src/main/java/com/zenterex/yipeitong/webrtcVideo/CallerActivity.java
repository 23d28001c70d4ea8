/*
 * Runs the calling side of a video call and records the remote picture. It registers itself on the
 * app-wide WebSocketClient and asks for a room, and the socket's callbacks drive the rest:
 * onCreateRoom sends the invitation, onAccept swaps in a CallerFragment on the UI thread, and
 * onRefuse or the cancel button closes the screen. onDestroy sends a leave message unless cancel
 * was already sent. Recording runs through start, stop and onFrame, and the activity is handed to
 * the fragment as its VideoInterface. start opens an encoder and a frame folder, onFrame writes
 * frames there as JPEGs while recording is on, and stop encodes them into the MP4.
 */
package com.zenterex.yipeitong.webrtcVideo;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenterex.yipeitong.R;
import com.zenterex.yipeitong.SDK_WebApp;
import com.zenterex.yipeitong.utils.FileUtils;
import com.dalsanor.webrtclib.ws.ICallertHelper;
import com.dalsanor.webrtclib.ws.JsonUtils;
import com.dalsanor.webrtclib.ws.WebSocketClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.webrtc.EglRenderer;

public class CallerActivity extends AppCompatActivity implements ICallertHelper, EglRenderer.FrameListener, CallerFragment.VideoInterface {

    private static final String TAG = "CallerActivity";
    private static final String LOGIN_PATH = "Login";
    private String roomName;
    private String socketId;
    private String peerId;
    private String strRegistNo;
    private String strLicenseNo;
    private String strReceiverRealName;
    private CallerFragment callerFragment;
    private WebSocketClient webSocket;
    /**
     * Set only by the cancel button, which sends its own cancel message; onDestroy then skips the
     * leave message, so the peer gets just one of the two.
     */
    private boolean isClicked = false;
    View callingCantainer;
    TextView userNameTv;
    LinearLayout cancelLL;
    LinearLayout lintLL;
    /**
     * Gates frame capture: onFrame and savePhoto write frames only while it is false. start clears
     * it, and stop or a failed encoder sets it.
     */
    boolean isStop;
    /**
     * Created by start for each recording and used by Image2Mp4; it stays null when creation
     * fails, and then stop does not encode.
     */
    SequenceEncoderMp4  sequenceEncoder;
    String receiverName;
    File imageDir;
    String imgPath;

    /**
     * Requested with code 1 in onCreate; the request is asynchronous, so initData runs without
     * waiting for the answer.
     */
    String [] permissions = new String[]{Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION};
    FragmentManager fragmentManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, which throws otherwise;
        // the flags let the call screen turn the display on, show over the lock screen and stay
        // lit.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_video_caller);
        // One socket is shared through SDK_WebApp. Registering this activity as its caller helper
        // before createRoom is sent routes the room, accept, refuse and disconnect callbacks here.
        webSocket = SDK_WebApp.webSocket;
        webSocket.setiCallerHelper(this);
        initView();
        ActivityCompat.requestPermissions(this,permissions,1);
        initData();

    }

    private void initData() {
        Intent intent = getIntent();
        if(intent != null) {
            // Tags the shared socket with the same "WEBRTC" type that the messages of this call
            // carry.
            webSocket.strType = "WEBRTC";
            Bundle bundle = intent.getExtras();
            Log.e(TAG, "roomName= " + roomName + "sender= " + socketId + "receiver= " + peerId);
            roomName = bundle.getString("roomName");
            peerId = bundle.getString("receiver");
            socketId = bundle.getString("sender");
            strRegistNo = bundle.getString("registNo");
            strLicenseNo = bundle.getString("licenseNo");
            strReceiverRealName = bundle.getString("receiverRealName");

            userNameTv.setText(strReceiverRealName);
            // Only asks for the room; the invitation follows when the socket reports back through
            // onCreateRoom.
            createRoom(roomName);
        }
    }

    private void initView() {
        callingCantainer = findViewById(R.id.calling_cantainer);
        userNameTv = findViewById(R.id.user_name_tv);
        lintLL = findViewById(R.id.calling_lint_ll);
        cancelLL = findViewById(R.id.calling_cancel_ll);

        cancelLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isClicked = true;
                webSocket.sendText(JsonUtils.sendCancle("WEBRTC", socketId, peerId, strLicenseNo));
                finish();
            }
        });
    }


    public void createRoom(String room) {
        webSocket.sendText(JsonUtils.sendCreateRoom(socketId, room));
    }

    @Override
    public void onAccept(final String chatMode) {
        // Called on the socket's thread; the views change on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCall(chatMode);
            }
        });
    }

    /**
     * Builds the fragment from the same room, ids and numbers plus the shared socket, puts it in
     * video_fragment on the back stack as videoChatRoom, and hides the calling view.
     */
    private void showCall(String chatMode) {
        Bundle bundle = new Bundle();
        bundle.putString("type", "caller");
        bundle.putString("socketId", socketId);
        bundle.putString("callId", peerId);
        bundle.putString("roomName", roomName);
        bundle.putString("registNo", strRegistNo);
        bundle.putString("licenseNo", strLicenseNo);

        callerFragment = new CallerFragment();
        callerFragment.setWebSocket(webSocket);
        callerFragment.setArguments(bundle);
        callerFragment.setVideoInterface(this);

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.video_fragment, callerFragment);
        transaction.addToBackStack("videoChatRoom");
        transaction.commit();
        this.callingCantainer.setVisibility(View.GONE);

        List<String> ids = new ArrayList<>();
        ids.add(socketId);

        // The accepted chat mode is appended to the shared socket's list, so every accept adds one
        // entry.
        webSocket.list.add(chatMode);

    }

    @Override
    public void onRefuse() {
        // finish leads to onDestroy, which sends a leave message because isClicked is still false
        // here.
        UiUtil.showToast(this, "对方拒绝了你的连接请求");
        finish();
    }

    @Override
    public void onCreateRoom() {
        // The ids list holds only this side's socket id; it goes into the invitation with the
        // room, the receiver and the regist and license numbers.
        List<String> ids = new ArrayList<>();
        ids.add(socketId);
        webSocket.sendText(JsonUtils.sendInvaite("WEBRTC", socketId, peerId, roomName, strRegistNo, strLicenseNo, ids));
    }

    @Override
    public void onFrame(Bitmap bitmap) {
        // Each frame is saved on a new thread, so the render callback is not held up by JPEG
        // encoding and file writes.
        if(!isStop) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    savePhoto(bitmap);
                }
            }).start();

        }
    }

    int count = 0;

    /**
     * Synchronized so the per-frame threads write one at a time; isStop is checked again because
     * stop may have run after onFrame started the thread. Each file is named after the current
     * time in ms inside imgPath, so later frames get larger names. The bitmap is recycled in
     * finally whether or not the write worked, so it cannot be used after it is passed to onFrame.
     */
    private synchronized void savePhoto(Bitmap bitmap) {

        if(!isStop){
            count = count + 1;
            Log.e(TAG, "count是 " + count);
            long currentTimeMillis = System.currentTimeMillis();
            String path = imgPath + "/" + currentTimeMillis + ".jpg";
            FileOutputStream out= null;
            try {
                out = new FileOutputStream(path);
                BufferedOutputStream bos = new BufferedOutputStream(out);
                // JPEG at quality 80; closing bos also closes out, and the close in finally covers
                // a failure before bos.close is reached.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                bitmap.recycle();
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    @Override
    public void stop() {
        // isStop is set before the encode starts so no new frame is written into the folder being
        // read; the encode runs only if start created an encoder.
        isStop = true;
        count = 0;
        if (sequenceEncoder != null) Image2Mp4();
    }

    @Override
    public void start() {
        // mkdir creates only the last folder level under external storage. If the encoder cannot
        // be created, the field is nulled and isStop set, so no frames are kept and stop does not
        // encode.
        isStop = false;
        //拼接路径
        String path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/dsVideo";
        File videoDir=new File(path);
        if(!videoDir.exists()){
            videoDir.mkdir();
        }
        File videoFile = new File(path + "/" + System.currentTimeMillis() +".mp4");
        imgPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/shotTest";
        imageDir = new File(imgPath);
        if(!imageDir.exists()) {
            imageDir.mkdir();
        }
        try {
            sequenceEncoder = new SequenceEncoderMp4(videoFile);
        } catch (IOException e) {
            e.printStackTrace();
            sequenceEncoder = null;
            isStop = true;
            UiUtil.showToast(this, "视频录制失败");
        }
    }

    /**
     * Encodes every file in the frame directory into the MP4 on a background thread, showing
     * lintLL meanwhile. Files are taken in the order of their names, the capture times.
     */
    public void Image2Mp4() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("performJcodec: ", "执行开始");
                    File[] files = imageDir.listFiles();
                    // Arrays.sort on File compares paths; the frame names are ms counts of equal
                    // length, so this text order is also numeric order.
                    Arrays.sort(files);
                    Log.e("performJcodec: ", "文件长度: " + files.length);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lintLL.setVisibility(View.VISIBLE);
                        }
                    });
                    for (int i = 0; i < files.length; i++) {
                        // The loop stops at the first listed file that no longer exists, so frames
                        // after it are not encoded.
                        if (files[i].exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(files[i].getAbsolutePath());
                            try {
                                // A frame that fails to encode is logged and skipped, and the
                                // remaining frames still go in.
                                sequenceEncoder.encodeImage(bitmap);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Log.e("performJcodec: ", "执行到的图片是 " + i);
                        } else {
                            break;
                        }
                    }
                    // finish runs once after all frames; an exception anywhere in this block is
                    // only logged by the outer catch.
                    sequenceEncoder.finish();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lintLL.setVisibility(View.GONE);
                        }
                    });
                    Log.e("performJcodec: ", "执行完成");
                } catch (Exception e) {
                    Log.e("performJcodec: ", "执行异常 " + e.toString());
                } finally {
                    // FileUtils.deleteFileNotDir runs on the frame folder in finally, after
                    // success or failure, and its result is logged.
                    Log.e("performJcodec: ", FileUtils.deleteFileNotDir(imageDir.getAbsolutePath()) +"");
                }

            }
        }).start();
    }

    @Override
    public void disConnected() {
        UiUtil.showToast(this, "已断开连接");
    }

    @Override
    protected void onDestroy() {
        // The leave message goes out on any destroy not preceded by the cancel button; the helper
        // is then cleared so socket callbacks no longer reach this finished activity.
        super.onDestroy();
        if (!isClicked) {
            webSocket.sendText(JsonUtils.sendLeave("WEBRTC", socketId, peerId, roomName, strLicenseNo, strRegistNo));
            System.out.println("发送leave");
        }

        webSocket.setiCallerHelper(null);
    }

    @Override
    protected void onRestart() {
        // When the activity comes back to the front, for example after a tap on the floating
        // window, a service bound by the fragment is unbound. The flag is reset so a later restart
        // does not unbind again.
        super.onRestart();
        if (callerFragment != null) {

        if (callerFragment.isbindService){
                callerFragment.unbind();
                callerFragment.isbindService = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1008 is judged by Settings.canDrawOverlays rather than resultCode; when
        // access is granted the fragment's showWindowManager is called, and below Android M
        // nothing happens.
        if(requestCode == 1008) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, "权限授予失败，无法开启悬浮窗", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this, "权限授予成功！", Toast.LENGTH_SHORT).show();
                    //已获得悬浮窗权限
                    callerFragment.showWindowManager();
                }
            }
        }
    }
}
