/*
 * Shows an incoming video-call screen that rings, shows the calling peer and lets the user accept
 * or refuse over the shared WebSocket client. Accepting sends a positive join-room reply and hands
 * the call to a CalledFragment, which drives start() and stop() through VideoInterface. Refusing
 * sends a negative reply and closes the screen. Between start() and stop(), each frame passed to
 * onFrame() is saved as a JPEG on a background thread. Image2Mp4() later encodes those JPEGs in
 * name order into the MP4 that start() opened. isStop, encoder, shotDir and count are shared
 * across threads, and start() must precede stop() because it sets shotDir.
 */
package com.zenterex.yipeitong.trtcTencentVideo;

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
import com.zenterex.yipeitong.webrtcVideo.CalledFragment;
import com.zenterex.yipeitong.webrtcVideo.SequenceEncoderMp4;
import com.zenterex.yipeitong.webrtcVideo.UiUtil;
import com.dalsanor.webrtclib.EglRenderer;
import com.dalsanor.webrtclib.ws.ICalledHelper;
import com.dalsanor.webrtclib.ws.JsonUtils;
import com.dalsanor.webrtclib.ws.WebSocketClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * While this activity is alive it is the socket client's ICalledHelper, so a cancel from the
 * caller reaches onCancel(); onDestroy() removes that link.
 */
public class TRTCCalledActivity  extends AppCompatActivity implements CalledFragment.VideoInterface, EglRenderer.FrameListener, ICalledHelper {

    private static final String TAG = "CalledActivity";
    View calledLL;
    LinearLayout sureLL;
    LinearLayout cancelLL;
    TextView userNameTv;
    String peerId;
    String roomName;
    String socketId;
    WebSocketClient webSocket;
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    SequenceEncoderMp4 encoder;
    private CalledFragment calledFragment;
    FragmentManager fragmentManager;
    LinearLayout lintLL;
    /**
     * Holds the frame JPEGs for the current recording. It is set by start() and read by
     * Image2Mp4(), so stop() is only meaningful after a start().
     */
    File shotDir;
    String imgPath;
    /**
     * Counts the frames saved since the last stop(). It is only logged, and stop() resets it to 0.
     */
    int count = 0;
    boolean isStop; //关闭视频
    /**
     * Plays the incoming ring. It is created in initData() and handed to WEBUtils.showCallRing,
     * which is used both to start and to stop it.
     */
    MediaPlayer mMediaPlayer;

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
        setContentView(R.layout.activity_video_called);
        //申请权限
        ActivityCompat.requestPermissions(this, permissions, 1);
        // initView() must run first because it binds userNameTv, which initData() fills in, and it
        // attaches this activity to the socket before any reply can arrive.
        initView();
        initData();
    }

    private void initView(){
        lintLL = (LinearLayout)findViewById(R.id.called_lint_ll);
        webSocket = SDK_WebApp.webSocket;
        webSocket.setiCalledHelper(this);
        calledLL = findViewById(R.id.called_cantainer);
        sureLL = (LinearLayout)findViewById(R.id.sure_ll);
        cancelLL = (LinearLayout)findViewById(R.id.cancel_ll);
        userNameTv = (TextView)findViewById(R.id.user_name_tv);

        sureLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the ring before answering. The true flag in sendJoinRoom marks an
                // acceptance; the cancel handler sends the same message with false as a refusal.
                WEBUtils.showCallRing(mMediaPlayer, false, TRTCCalledActivity.this);
                webSocket.sendText(JsonUtils.sendJoinRoom(socketId, roomName, peerId, true));
                // Hides the answer/refuse panel so the fragment placed in R.id.video_fragment
                // takes over the screen.
                calledLL.setVisibility(View.GONE);

                // The fragment gets the caller's peerId under the key callId, alongside socketId
                // and roomName from the launching intent.
                Bundle bundle = new Bundle();
                bundle.putString("socketId", socketId);
                bundle.putString("callId", peerId);
                bundle.putString("roomName", roomName);
                calledFragment = new CalledFragment();
                calledFragment.setWebSocket(webSocket);
                calledFragment.setArguments(bundle);
                // Registering this activity lets the fragment call start() and stop() to begin and
                // end a recording.
                calledFragment.setVideoInterface(TRTCCalledActivity.this);
                fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.video_fragment, calledFragment);
                // The transaction goes on the back stack as videoChatRoom, so Back pops the
                // fragment before it can finish the activity.
                transaction.addToBackStack("videoChatRoom");
                transaction.commit();
            }
        });
        cancelLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WEBUtils.showCallRing(mMediaPlayer, false, TRTCCalledActivity.this);
                webSocket.sendText(JsonUtils.sendJoinRoom(socketId, roomName, peerId, false));
                finish();
            }
        });
    }

    private void initData(){
        mMediaPlayer = new MediaPlayer();
        WEBUtils.showCallRing(mMediaPlayer, true, TRTCCalledActivity.this);

        // The launching extras must carry socketId, peerId and roomName; peerId is also what the
        // screen shows as the caller's name.
        Bundle bundle = getIntent().getExtras();
        socketId = bundle.getString("socketId");
        peerId = bundle.getString("peerId");
        roomName = bundle.getString("roomName");

        userNameTv.setText(peerId);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (calledFragment != null){
            // When the activity returns to the foreground, the fragment's bound service is
            // unbound. Clearing isbindService stops a later restart from unbinding it again.
            if (calledFragment.isbindService){
                calledFragment.unbind();
                calledFragment.isbindService = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1008 is handled. On API 23 and later the overlay permission is checked
        // again with canDrawOverlays rather than taken from resultCode.
        if(requestCode == 1008) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, "权限授予失败，无法开启悬浮窗", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(this, "权限授予成功！", Toast.LENGTH_SHORT).show();
                    //有悬浮窗权限开启服务绑定 绑定权限
                    calledFragment.showWindowManager();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the app-wide in-call flag and detaches from the socket, so later server messages
        // no longer call into this finished activity.
        SampleApplicationLike.isVideoing = false;
        webSocket.setiCalledHelper(null);
    }

    @Override
    public void start() {
        // isStop is cleared first so onFrame() starts saving frames; the catch below sets it back
        // if the encoder cannot be created.
        isStop = false;
        // Each recording gets its own MP4, named by System.currentTimeMillis() under dsVideo.
        // mkdir creates only that last directory level.
        String videoDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/dsVideo";
        File videoDir = new File(videoDirPath);
        if (!videoDir.exists()){
            videoDir.mkdir();
        }
        File videoFile = new File(videoDirPath + "/" +System.currentTimeMillis()+".mp4");
        // Frames are staged as JPEGs in shotTest until stop() has them encoded.
        imgPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/shotTest";
        shotDir = new File(imgPath);
        if (!shotDir.exists()){
            shotDir.mkdir();
        }
        try {
            // If the MP4 cannot be created, no frames are taken and the user is told.
            encoder  = new SequenceEncoderMp4(videoFile);
        } catch (IOException e) {
            e.printStackTrace();
            encoder = null;
            isStop = true;
            UiUtil.showToast(this, "视频录制失败");
        }
    }

    @Override
    public void stop() {
        // isStop is set first so onFrame() spawns no new writers and any savePhoto() still waiting
        // returns without writing.
        isStop = true;
        count = 0;
        // A null encoder means start() failed, so there is nothing to encode.
        if (encoder != null) Image2Mp4();

    }

    @Override
    public void onFrame(final Bitmap bitmap) {
        // Each frame is written on its own new thread so that the render callback is not held up
        // by JPEG compression and file I/O.
        if (!isStop) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    savePhoto(bitmap);
                }
            }).start();
        }
    }

    /**
     * synchronized makes the frame writers run one at a time on count and the files. isStop is
     * checked again inside because a thread started before stop() may only get the lock
     * afterwards.
     */
    private synchronized void savePhoto(Bitmap bitmap){
        if (!isStop) {
            count++;
            Log.e(TAG, "count是 " + count);
            long currentTimeMillis = System.currentTimeMillis();
            // Frame files are named by millisecond so that Image2Mp4() can put them in order by
            // sorting their names.
            String imagePath = imgPath + "/" + currentTimeMillis + ".jpg";

            FileOutputStream outStream = null;
            BufferedOutputStream bos = null;
            try {
                outStream = new FileOutputStream(imagePath);
                bos = new BufferedOutputStream(outStream);
                // The JPEG is written at quality 80 of 100. bos.close() also closes outStream, and
                // the close in finally covers the case where compress or flush throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                //回收bitmap
                 bitmap.recycle();
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Runs on a worker thread so encoding does not block the UI. UI changes are posted with
     * runOnUiThread, and lintLL is shown while the frames are processed.
     */
    public void Image2Mp4() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("performJcodec: ", "执行开始");
                    File[] files = shotDir.listFiles();
                    // File.compareTo orders by path string, so names of equal length sort oldest
                    // first, e.g. 1000.jpg before 1001.jpg. If listFiles() returns null, sort
                    // throws and the outer catch logs it.
                    Arrays.sort(files);
                    Log.e("performJcodec: ", "文件长度: " + files.length);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lintLL.setVisibility(View.VISIBLE);
                        }
                    });
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        // The loop stops at the first file that no longer exists, so the clip ends
                        // there.
                        if (!file.exists()) {
                            break;
                        }

                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        // A frame whose encoding throws is logged and skipped, so the remaining
                        // frames are still fed to the encoder.
                        try {
                            encoder.encodeImage(bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e("performJcodec: ", "执行到的图片是 " + i);
                    }
                    // finish() completes the MP4 once every frame has been fed in.
                    encoder.finish();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lintLL.setVisibility(View.GONE);
                        }
                    });
                    Log.e("performJcodec: ", "执行完成");
                }catch (Exception e){
                    Log.e("performJcodec: ", "执行异常 " + e.toString());
                }finally {
                    // FileUtils.deleteFileNotDir is called on the shot directory in every outcome,
                    // success or exception, and its result is logged.
                    Log.e("performJcodec: ", "" + FileUtils.deleteFileNotDir(shotDir.getAbsolutePath()));
                }
            }
        }).start();
    }


    /**
     * Called when the server reports that the caller cancelled. It names the peer in a toast,
     * stops the ring and closes the screen.
     */
    @Override
    public void onCancel() {
        UiUtil.showToast(TRTCCalledActivity.this,peerId +"已取消视频连接");
        WEBUtils.showCallRing(mMediaPlayer, false, TRTCCalledActivity.this);
        finish();
    }
}
