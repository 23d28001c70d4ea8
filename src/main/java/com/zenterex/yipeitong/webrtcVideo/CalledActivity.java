/*
 * Shows an incoming-call screen that rings until the user accepts or declines. Accepting sends a
 * join-room message over the shared WebSocketClient and swaps in a CalledFragment that carries the
 * call data from the launching intent. Declining sends a refusal and closes the screen. The
 * activity also records video: start prepares an MP4 encoder and a screenshot folder, onFrame
 * saves each rendered frame as a JPEG while isStop is false, and stop encodes those images into
 * the MP4 in name order on a background thread. The activity registers itself on the socket so a
 * remote cancel reaches onCancel, and unregisters in onDestroy.
 */
package com.zenterex.yipeitong.webrtcVideo;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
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
import com.zenterex.yipeitong.SampleApplicationLike;
import com.zenterex.yipeitong.utils.FileUtils;
import com.zenterex.yipeitong.utils.WEBUtils;
import com.dalsanor.webrtclib.ws.ICalledHelper;
import com.dalsanor.webrtclib.ws.JsonUtils;
import com.dalsanor.webrtclib.ws.WebSocketClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.webrtc.EglRenderer;

public class CalledActivity extends AppCompatActivity implements CalledFragment.VideoInterface, EglRenderer.FrameListener
        , ICalledHelper {
    private static final String TAG = "CalledActivity";
    private CalledFragment calledFragment;
    private String socketId;
    private String peerId, strRegistNo, strLicenseNo;
    private String roomName;//m_szRoom   验证服务器     获取车牌和报名的信息
    private WebSocketClient webSocket;
    FragmentManager fragmentManager;
    View calledLL;
    LinearLayout sureLL, cancelLL, lintLL;
    TextView userNameTv;
    MediaPlayer mMediaPlayer;

    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,};
    /**
     * Either button sets this. If it is still false when the activity is destroyed, onDestroy
     * sends a leave message instead.
     */
    private boolean isClicked = false;
    SequenceEncoderMp4 sequenceEncoder;
    String imgPath;//截图路径
    File shotDirectory;//截图文件夹
    /**
     * Gates both onFrame and savePhoto. start clears it, stop sets it, and a failed encoder
     * creation also sets it so that no frames get written.
     */
    boolean isStop;
    /**
     * Frames saved in the current recording, used only for logging; stop resets it to 0.
     */
    int count=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags let the ringing screen wake the device and appear over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_video_called);
        // Permissions are requested without waiting for the answer, and the views and data are set
        // up right away.
        ActivityCompat.requestPermissions(this, permissions, 1);

        // initView must run first, because initData writes the caller name into userNameTv, which
        // initView looks up.
        initView();
        initData();
    }

    private void initView() {
        lintLL = (LinearLayout) findViewById(R.id.called_lint_ll);
        webSocket = SDK_WebApp.webSocket;
        // With this registration in place, a cancel from the other side arrives through onCancel.
        webSocket.setiCalledHelper(this);
        calledLL = findViewById(R.id.called_cantainer);
        sureLL = (LinearLayout) findViewById(R.id.sure_ll);
        cancelLL = (LinearLayout) findViewById(R.id.cancel_ll);
        userNameTv = (TextView) findViewById(R.id.user_name_tv);

        sureLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isClicked = true;
                // Passing false stops the ring, using the same MediaPlayer that initData started
                // it on.
                WEBUtils.showCallRing(mMediaPlayer, false, CalledActivity.this);
                // The last argument is true here and false in the decline handler, which is how
                // the server tells accept from refuse.
                webSocket.sendText(JsonUtils.sendJoinRoom(
                        socketId, roomName, peerId, true));

                calledLL.setVisibility(View.GONE);

                Bundle bundle = new Bundle();
                bundle.putString("socketId", socketId);
                bundle.putString("callId", peerId);
                bundle.putString("roomName", roomName);
                bundle.putString("registNo", strRegistNo);
                bundle.putString("licenseNo", strLicenseNo);

                calledFragment = new CalledFragment();
                calledFragment.setWebSocket(webSocket);
                calledFragment.setArguments(bundle);
                calledFragment.setVideoInterface(CalledActivity.this);
                fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.video_fragment, calledFragment);
                // Adding to the back stack lets Back pop the video fragment.
                transaction.addToBackStack("videoChatRoom");
                transaction.commit();
            }
        });

        cancelLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isClicked = true;
                WEBUtils.showCallRing(mMediaPlayer, false, CalledActivity.this);
                webSocket.sendText(JsonUtils.sendJoinRoom(socketId, roomName, peerId, false));
                finish();
                // Clears the socket's video-busy flag after declining.
                webSocket.boolVideoStatus = false;//视频免打扰状态
            }
        });
    }

    private void initData() {
        // One MediaPlayer is created per screen and shared by every showCallRing call, so later
        // calls can stop this ring.
        mMediaPlayer = new MediaPlayer();
        WEBUtils.showCallRing(mMediaPlayer, true, this);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry extras with the keys socketId, peerId, roomName,
        // registNo and licenseNo.
        socketId = bundle.getString("socketId");
        peerId = bundle.getString("peerId");
        roomName = bundle.getString("roomName");   //主叫标识是「roomName 」
        strRegistNo = bundle.getString("registNo");
        strLicenseNo = bundle.getString("licenseNo");
        userNameTv.setText(peerId);
    }

    /**
     * Activity重新显示后，解绑浮窗服务
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag is reset after unbinding so that a later restart does not unbind again.
        if (calledFragment != null && calledFragment.isbindService) {
            calledFragment.unbind();
            calledFragment.isbindService = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1008 is handled, and only on Android M (API 23) and above. There the
        // overlay permission is re-checked directly, and on success the fragment's floating window
        // is shown.
        if (requestCode == 1008) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, "权限授予失败，无法开启悬浮窗", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "权限授予成功！", Toast.LENGTH_SHORT).show();
                    calledFragment.showWindowManager();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //视频聊天
        SampleApplicationLike.isVideoing = false;
        // A leave message is sent only when neither button was pressed, for example after onCancel
        // or a system close.
        if (!isClicked) {
            webSocket.sendText(JsonUtils.sendLeave("WEBRTC", socketId, peerId, roomName, strLicenseNo, strRegistNo));//离开房间
        }
        // Unregistering stops the socket from calling back into a destroyed activity.
        webSocket.setiCalledHelper(null);
    }

    /**
     * 开始截图
     */
    @Override
    public void start() {
        // Re-enables frame capture for a new recording.
        isStop=false;
        String videoDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dsVideo";
        File videoDir = new File(videoDirPath);
        if (!videoDir.exists()) {
            videoDir.mkdir();
        }
        // Each recording gets its own MP4, named by the start time in milliseconds.
        File videoFile = new File(videoDirPath + "/" + System.currentTimeMillis() + ".mp4");
        imgPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/shotTest";
        shotDirectory = new File(imgPath);
        if (!shotDirectory.exists()) {
            shotDirectory.mkdir();
        }
        try {
            // The encoder writes into videoFile, and stop later feeds it the saved frames.
            sequenceEncoder = new SequenceEncoderMp4(videoFile);
        } catch (IOException e) {
            // If the encoder cannot be created, no frames are taken and the user is told.
            e.printStackTrace();
            sequenceEncoder = null;
            isStop = true;
            UiUtil.showToast(this, "视频录制失败");
        }
    }

    /**
     * 停止截图并合成视频
     */
    @Override
    public void stop() {
        // Setting the flag first makes frame threads that are still pending skip writing.
        isStop=true;
        count=0;
        // Encoding runs only if start managed to create an encoder.
        if (sequenceEncoder != null) Image2Mp4();
    }
    @Override
    public void onFrame(Bitmap bitmap) {
        if (!isStop){
            // Each frame is saved on its own thread. savePhoto is synchronized, so the writes
            // happen one at a time.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    savePhoto(bitmap);
                }
            }).start();
        }

    }

    /**
     * 同步保存图片
     *
     * @param bitmap 图片
     */
    private synchronized void savePhoto(Bitmap bitmap) {
        // Checked again because the thread may run after stop has set the flag.
        if (!isStop){
            count++;
            Log.e(TAG, "count是 "+count );
            //getImgName
            long time = System.currentTimeMillis();
            // File names are capture times in milliseconds, so sorting by name in Image2Mp4 gives
            // capture order. Two frames saved in the same millisecond share a name, and the later
            // one overwrites the earlier.
            String imgName = "" + time + ".jpg";
            String imagePath = imgPath + "/" + imgName;
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(imagePath);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                //将bitmap压缩后写入输出流(参数依次为图片格式、图片质量和输出流)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);

                //刷新此缓冲的输出流
                bos.flush();
                //关闭此输出流并释放与此流有关的所用系统资源
                bos.close();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                //回收bitmap
                bitmap.recycle();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * @Description: 合成视频
     */
    public void Image2Mp4() {
        // Decoding and encoding every frame runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("performJcodec: ", "执行开始");
                    // Frames are encoded in the order of their names, the capture times
                    // (listFiles promises no particular order).
                    File[] files = shotDirectory.listFiles();
                    Arrays.sort(files);
                    Log.e("performJcodec: ", "文件长度: " + files.length);
                    // lintLL is shown while encoding runs. View changes must be posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lintLL.setVisibility(View.VISIBLE);
                        }
                    });
                    // The loop ends early at the first file that no longer exists.
                    for (int i = 0; i < files.length && files[i].exists(); i++) {
                        String path = files[i].getAbsolutePath();
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        // A frame that fails to encode is logged and skipped, and the remaining
                        // frames still go in.
                        try {
                            sequenceEncoder.encodeImage(bitmap);  //将每一帧的图片通过这个函数编码为视频
                            //在结束编码之前，最后请调用sequenceEncoder.finish();，这将写入缓冲区并最终编码结束
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e("performJcodec: ", "执行到的图片是 " + i);
                    }
                    // finish must come after the last encodeImage so the buffered frames are
                    // written into the MP4.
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
                    // Runs on success or failure, clearing the screenshot folder through
                    // FileUtils.deleteFileNotDir.
                    Log.e("performJcodec: ", "" + FileUtils.deleteFileNotDir(shotDirectory.getAbsolutePath()));
                }
            }
        }).start();
    }
    @Override
    public void onCancel() {
        // Called when the other side cancels. It stops the ring and closes the screen, and because
        // no button was pressed, onDestroy then sends the leave message.
        UiUtil.showToast(this, peerId + "已取消视频连接");
        WEBUtils.showCallRing(mMediaPlayer, false, this);
        finish();
    }
}
