package com.zenterex.yipeitong.webrtcVideo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenterex.yipeitong.FlashlightHelper;
import com.zenterex.yipeitong.R;
import com.zenterex.yipeitong.SampleApplicationLike;
import com.zenterex.yipeitong.utils.SystemUtils;
import com.dalsanor.webrtclib.EglRenderer;
import com.dalsanor.webrtclib.IWebRTCHelper;
import com.dalsanor.webrtclib.ProxyRenderer;
import com.dalsanor.webrtclib.WebRTCHelper;
import com.dalsanor.webrtclib.ws.IMHelper;
import com.dalsanor.webrtclib.ws.JsonUtils;
import com.dalsanor.webrtclib.ws.WebSocketClient;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.VideoSink;

// 封装video页面的fragment
public class CalledFragment extends Fragment implements View.OnClickListener, IWebRTCHelper, EglRenderer.FrameListener, org.webrtc.EglRenderer.FrameListener {

    public static final String TAG = "CallerFragment";

    private String peerId;
    private String room;
    private String socketId;
    String type = "";
    private FragmentActivity activity;
    private VideoView localVideoView;
    VideoView videoView;
    ImageView quit, minimizeImg, switchCamera;
    private EglBase rootEglBase;
    private ProxyRenderer localRender;
    private Map<String, VideoSink> remoteSinks = new HashMap<>();
    private List<String> peersId;
    private WebRTCHelper helper;
    private TRTCVideoViewLayout videoViewLayout;
    CheckBox mute, mic;
    private boolean isRemoteMute;
    private boolean isCloseRoom;
    FloatVideoWindowService mFloatVideoWindowService;

    ImageView videoTapeImg, shoptImg;

    LinearLayout recordContainer;

    TextView recordTimeTv;

    private ImageView btnFlashLight;
    /**
     * 用来记录是否打开 闪光灯
     */
    private boolean boolFlashLightStatus;

    private FlashlightHelper flashlightHelper;
    /**
     * 用来 记录 是否 显示消息框
     */
    private boolean boolMsg;

    /**
     * 消息对话框
     */
    private GridView gvMsg;


    private Timer mTimer;
    private TimerTask mTimerTask;
    private TimerTask mShowTimeTask;
    private int count;
    public boolean isbindService;

    //webscoket工具类
    private WebSocketClient webSocket;
    private IMHelper imHelper;

    private String strLicenseNo;//车牌号
    private String strRegistNo;


    public void setWebSocket(WebSocketClient webSocket) {
        this.webSocket = webSocket;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        Bundle bundle = getArguments();
        type = bundle.getString("type");
        socketId = bundle.getString("socketId");
        peerId = bundle.getString("callId");
        room = bundle.getString("roomName");
        strLicenseNo = bundle.getString("licenseNo");
        strRegistNo = bundle.getString("registNo");
        Log.e("websocket", "type= " + type + "socketId= " + socketId + "peerId= " + peerId);
        peersId = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chatroom_layout, container, false);
        initView(view);
        initData();

        return view;
    }

    // 初始化数据
    private void initData() {
        // 默认显示消息框
        boolMsg = true;
        rootEglBase = EglBase.create();
        localRender = new ProxyRenderer();
        initRemoteRender();
        videoViewLayout.setUserId(socketId);
        videoViewLayout.initView(activity, rootEglBase);
        localVideoView = videoViewLayout.getCloudVideoViewByIndex(0);
        localVideoView.setUserId(socketId);
        localVideoView.setVisibility(View.VISIBLE);
        localRender.setTarget(localVideoView);
        helper = new WebRTCHelper(activity, rootEglBase, this);
        helper.initSocket(peerId, true);
        helper.setSocketId(socketId);
        helper.setWebSocket(webSocket);
        helper.createLocalTrack(localRender, remoteSinks);

        audioManager = AppRTCAudioManager.create(activity.getApplicationContext());
        // Start AppRTCAudioManager
        audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            // This method will be called each time the number of available audio
            // devices has changed.
            @Override
            public void onAudioDeviceChanged(
                    AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
            }
        });
    }

    private void initView(View view) {
        gvMsg = (GridView)view.findViewById(R.id.gvMsgList);
        recordContainer = (LinearLayout)view.findViewById(R.id.calling_record_ll);

        recordTimeTv = (TextView)view.findViewById(R.id.calling_record_time_tv);

        videoViewLayout = (TRTCVideoViewLayout)view.findViewById(R.id.wr_vview_call);
        flashlightHelper = new FlashlightHelper(getContext());

        quit = (ImageView)view.findViewById(R.id.bt_quit);
        quit.setOnClickListener(this);
        shoptImg = (ImageView)view.findViewById(R.id.shopt_img);
        shoptImg.setOnClickListener(this);


        //构建GriddView的数据
        String[] from = { "text", "img" };    //指定用于适配的字段
        int[] to = {R.id.text, R.id.img};

        gridView = (GridView)view.findViewById(R.id.gvMsgList);
        editText = (EditText)view.findViewById(R.id.editText);
        String[] meun = { "当前聊天消息" };    //定义选项名称数组

        dataList = new ArrayList<>();

        for (int i= 0 ;i<meun.length;i++){
            Map<String,Object> item = new HashMap<>();//访map中存入键值对，！！！
            item.put(from[0],meun[i] );//字符串
            item.put(from[1], null);//图片

            dataList.add(item);//将一个map添加到List中去

        }

        adapter = new SimpleAdapter(getContext(),dataList,R.layout.gridview_item,from,to);

        //装配适配器
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (view instanceof ImageView && data instanceof Bitmap) {
                    ImageView iv = (ImageView) view;
                    iv.setImageBitmap((Bitmap) data);
                    return true;
                } else if (view instanceof TextView && data instanceof String) {
                    TextView tv = (TextView) view;
                    tv.setText((String) data);
                    return true;
                } else {
                    return false;
                }
            }
        });
        gridView.setAdapter(adapter);

        videoTapeImg= (ImageView)view.findViewById(R.id.videotape_img);
        videoTapeImg.setOnClickListener(this);
        switchCamera = (ImageView)view.findViewById(R.id.btn_switchCamera_room);
        switchCamera.setOnClickListener(this);
        btnFlashLight = (ImageView)view.findViewById(R.id.imageView2);
        btnFlashLight.setOnClickListener(this);
        flashlightHelper = new FlashlightHelper(activity);

        minimizeImg = (ImageView) view.findViewById(R.id.minimize_btn);
        minimizeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSettingCanDrawOverlays();
            }
        });
        btnSendMsg = (ImageView)view.findViewById(R.id.btnSendMsg);
        btnSendMsg.setOnClickListener(this);

        mute = (CheckBox) view.findViewById(R.id.iv_mute);
        //远端的麦克风静音
        mute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isRemoteMute) {
                    isRemoteMute = !helper.toggleRemoteMute(true, null);
                } else {
                    isRemoteMute = !helper.toggleRemoteMute(false, null);
                }
            }
        });
        mic = (CheckBox) view.findViewById(R.id.iv_mic);
        mic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (micoff) {
                    micoff = !helper.toggleMute(true);
                } else {
                    micoff = !helper.toggleMute(false);
                }

            }
        });

        //webscoket收到信息的处理逻辑
        imHelper = new IMHelper() {
            @Override
            public void onMessageArrived(String from, String message) {
                System.out.println("发送者:"+from+"收到的信息"+message);
                String msg = from+":"+message;
                Map<String,Object> item = new HashMap<>();//访map中存入键值对，！！！
                item.put("text",msg );//字符串
                // Arrives on the socket's thread; the list changes on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dataList.add(item);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onImageMessageArrived(String from, String message) {

                System.out.println("发送者:"+from+"收到的信息"+message);
                Bitmap bitmap = stringtoBitmap(message);
                Map<String,Object> item = new HashMap<>();//访map中存入键值对，！！！
                item.put("text",from+":");//字符串
                item.put("img",bitmap);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dataList.add(item);
                        adapter.notifyDataSetChanged();
                    }
                });

            }

            @Override
            public void onCustomMessageArrived(String from, String message) {
                System.out.println("发送者:"+from+"收到的信息"+message);
                if(message.equals("screenshot")) {
                    isShot = true;
                    if(localVideoView != null) {
                        localVideoView.addFrameListener(CalledFragment.this,1);
                    }

                }
            }
        };
        webSocket.setImHelper(imHelper);
    }


    public interface VideoInterface{
        void start();
        void stop();
    }

    private VideoInterface mVideoInterface;

    /**
     * 用来显示界面的悬浮窗口Window
     */
    public void showWindowManager() {
        activity.moveTaskToBack(true);
        mFloatVideoWindowService = new FloatVideoWindowService();
        Intent intent = new Intent(activity, FloatVideoWindowService.class);
        isbindService = activity.bindService(intent, mVideoServiceConnection, Context.BIND_AUTO_CREATE);
        SampleApplicationLike.isVideoing = true;
    }

    public void setVideoInterface(VideoInterface videoInterface) {
        mVideoInterface = videoInterface;
    }

    private AppRTCAudioManager audioManager;

    /**
     * 针对远端的渲染 进行初始化
     */
    private void initRemoteRender() {
        for (int i = 0; i < 3; i++) {
            remoteSinks.put(String.valueOf(i), new ProxyRenderer());
        }
    }

    private void exit() {
        helper.exitRoom();
        videoViewLayout.close();
        getFragmentManager().popBackStack();
        activity.finish();
    }

    @Override
    public void onAddRemoteStream(final String peerId, final ProxyRenderer remoteRenderer) {
        peersId.add(peerId);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoView = videoViewLayout.onMemberEnter(peerId);
                videoView.setVisibility(View.VISIBLE);
                remoteRenderer.setTarget(videoView);
                int videoViewWidth = videoView.getWidth();
                int videoViewHeight = videoView.getHeight();
                Log.e("CallerFragment", "videoView.getWidth()= " + videoViewWidth);
                Log.e("CallerFragment", "videoView.getHeight()= " + videoViewHeight);
            }
        });
    }

    @Override
    public void onCloseWithId(String socketId) {
        if (isCloseRoom) {
            return;
        }

        videoViewLayout.onMemberLeave(socketId);
        peersId.remove(socketId);
        Log.i("dds_webrtc", "有用户离开    " + socketId);
    }

    @Override
    public void onConnected(final String peerId) {
        Log.d(TAG, peerId + "已连接");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiUtil.showToast(activity, peerId + " 已连接！");
            }
        });
    }

    @Override
    public void onDisconnected(final String peerId) {
        Log.w(TAG, peerId + "失去连接");
    }

    @Override
    public void onConnectFaild(final String peerId) {
        Log.w(TAG, peerId + "已断开");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiUtil.showToast(activity, peerId + "已断开连接");
                // 移除断开连接的成员窗口
                videoViewLayout.onMemberLeave(peerId);
                peersId.remove(peerId);
                helper.closePeerConnection(peerId);
            }
        });
    }

    @Override
    public void onClose() {
        isCloseRoom = true;
        quit.setClickable(false);
        if (isbindService)
            activity.unbindService(mVideoServiceConnection);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiUtil.showToast(activity, "房间已被解散！");
                videoViewLayout.close();
            }
        });
        activity.finish();
    }

    private boolean isShot;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_quit:
                isCloseRoom = true;
                for (String peerId : peersId) {
                    if (peerId.equals(socketId)) {
                        continue;
                    }
                    String sendLeaveMsg = JsonUtils.sendLeave("WEBRTC", socketId, peerId, room, strLicenseNo, strRegistNo);
                    webSocket.sendText(sendLeaveMsg);
                }
                exit();
                WebSocketClient.boolVideoStatus = false;
                break;
            case R.id.btn_switchCamera_room:
                ((CameraVideoCapturer) helper.getVideoCapturer()).switchCamera(null);
                break;
            case R.id.shopt_img:
                isShot = true;

                //调起截图
                if (videoView != null) {

                    videoView.addFrameListener(this, 1f);

                }
                break;
            case R.id.btnSendMsg:
                //获取消息
                String msg = editText.getText().toString();
                System.out.println("文本信息"+msg);
                //name+msg 显示在群里
                Map<String,Object> item = new HashMap<>();//访map中存入键值对，！！！
                item.put("text",socketId+":"+msg );//字符串
                dataList.add(item);//将一个map添加到List中去
                adapter.notifyDataSetChanged();
                //发送给后台
                webSocket.sendText(JsonUtils.sendIMMsg(socketId,peerId,editText.getText().toString()));
                break;
            case R.id.videotape_img:
                // 每点击一次 就取反
                boolMsg = !boolMsg;
                if (boolMsg) {
                    // 打开
                    gvMsg.setVisibility(View.VISIBLE);
                    videoTapeImg.setImageResource(R.drawable.show_msg_log);
                }else {
                    gvMsg.setVisibility(View.INVISIBLE);
                    videoTapeImg.setImageResource(R.drawable.hide_msg_log);
                }

                break;
            case R.id.imageView2:
                boolFlashLightStatus = !boolFlashLightStatus;
                if (boolFlashLightStatus) {
                    btnFlashLight.setImageResource(R.drawable.turn_off_torch);
                    flashlightHelper.open();
                }else {
                    btnFlashLight.setImageResource(R.drawable.turn_on_torch);
                    flashlightHelper.close();
                }
                break;
        }
    }

    private void startTimer() {
        if (mTimer == null){
            mTimer = new Timer();
        }
        if (mTimerTask == null){
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    videoView.addFrameListener((org.webrtc.EglRenderer.FrameListener) activity,1);
                }
            };
        }

        if (mShowTimeTask == null){
            mShowTimeTask = new TimerTask() {
                @Override
                public void run() {
                    count++;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recordTimeTv.setText(SystemUtils.formatTime(count));
                        }
                    });
                }
            };
        }

        if (mTimer != null && mTimerTask != null)
            mTimer.schedule(mTimerTask, 0, 100);

        mTimer.schedule(mShowTimeTask, 0, 1000);
    }

    private void stopTimer() {
        if (mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null){
            mTimerTask.cancel();
            mTimerTask = null;
        }

        if (mShowTimeTask != null){
            mShowTimeTask.cancel();
            mShowTimeTask = null;

            count = 0;
        }
    }

    boolean isVideoing = true;

    @Override
    public void onFrame(final Bitmap bitmap) {
        if(isShot) {

            isShot = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    savePhoto(bitmap);

                }
            }).start();

        }
    }

    private void savePhoto(final Bitmap bitmap) {

        String photoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dsPic";
        Log.d(TAG, "frame path: " + photoPath);
        File appDir = new File(photoPath);
        if (!appDir.exists()) {
            appDir.mkdir();
        }

        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);

        try {
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UiUtil.showToast(getActivity(),"截图成功");
                    String sendName = socketId;
                    String receiverName = peerId;
                    String convertBitmap = Bitmap2StrByBase64(bitmap);
                    System.out.println("sendName"+sendName+"receiverName"+receiverName);
                    webSocket.sendText(JsonUtils.sendImageMsg(sendName,receiverName,convertBitmap));
                    Map<String,Object> item = new HashMap<>();//访map中存入键值对，！！！
                    item.put("text",socketId+":");//字符串
                    item.put("img", bitmap);//图片
                    dataList.add(item);//将一个map添加到List中去
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (IOException e) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UiUtil.showToast(getActivity(),"截图失败");
                }
            });
        }

    }

    ServiceConnection mVideoServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            //在Service中创建了此对象，把它进行特定接口转化，以便其它类通过此特定接口调用Service里的对象的方法
            FloatVideoWindowService.MyBinder binder = (FloatVideoWindowService.MyBinder) service;
            mFloatVideoWindowService = binder.getService();

            mFloatVideoWindowService.setVideoView(activity,videoView,"called");
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected");
        }
    };

    public void unbind() {
        Log.e(TAG, "unbind");


        activity.unbindService(mVideoServiceConnection);

        // 获取 手机厂商
        String brand = android.os.Build.BRAND;

        Log.e(TAG, "carrier= " + brand);
        if("HONOR".equals(brand) || "HUAWEI".equals(brand)) {

            if (videoView != null && localVideoView != null
                    && videoView.getParent() != null && localVideoView.getParent() != null) {

                ((ViewGroup) videoView.getParent()).removeView(videoView);

                ((ViewGroup) localVideoView.getParent()).removeView(localVideoView);


            }
            if (videoView != null && localVideoView != null) {

                // 先将localvideoview 移除出去
                videoViewLayout.removeAllViews();

                videoViewLayout.addView(videoView, 0);
                videoViewLayout.addView(localVideoView);
                videoViewLayout.updateLayoutFloat();
            }
        }else {

            if(videoView != null && videoView.getParent() != null) {
                ((ViewGroup)videoView.getParent()).removeView(videoView);

            }
            if(videoView != null ) {

                videoViewLayout.addView(videoView, 0);
                videoViewLayout.updateLayoutFloat();
            }

        }

    }


    /**
     * 请求用户给予悬浮窗的权限
     */
    private void requestSettingCanDrawOverlays() {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.O) { //8.0以上
            if (!Settings.canDrawOverlays(activity)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                activity.startActivityForResult(intent, 1008);
            } else {
                showWindowManager();
            }
        } else if (sdkInt >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(activity)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, 1008);
            } else { //Android6.0
                showWindowManager();
            }
        } else {
            showWindowManager();
        }
    }


    public String Bitmap2StrByBase64(Bitmap bit){
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        bit.compress(Bitmap.CompressFormat.JPEG, 40, bos);//参数100表示不压缩
        byte[] bytes=bos.toByteArray();
        return Base64.encodeToString(bytes,Base64.DEFAULT);
    }

    /* 将string 转化成图片   */
    public Bitmap stringtoBitmap(String string){
        //将字符串转换成Bitmap类型
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray;
            bitmapArray = Base64.decode(string, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray,
                    0, bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /*webscoket发送IM WEBRTC*/
    private List<Map<String,Object>> dataList;
    private SimpleAdapter adapter;
    private EditText editText;
    private GridView gridView;

    private boolean micoff=true;


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!isCloseRoom) {
            for (String peerId : peersId) {
                if (peerId.equals(socketId)) {
                    continue;
                }
                String sendLeaveMsg = JsonUtils.sendLeave("WEBRTC", socketId, peerId, room, strLicenseNo, strRegistNo);
                webSocket.sendText(sendLeaveMsg);
            }
            exit();
        }
        audioManager.stop();
        rootEglBase.release();
    }

    ImageView btnSendMsg;
}
