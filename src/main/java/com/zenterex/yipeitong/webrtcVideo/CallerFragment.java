/*
 * Runs the caller side of a WebRTC video room as a fragment, with text and image chat, screenshot
 * upload, flashlight, camera switching and a floating-window mode. onCreate reads the room and
 * peer ids from the arguments, and onCreateView then calls initView and initData, which build the
 * views, the chat list and the WebRTCHelper; setWebSocket must be called before the view is
 * created because both methods use webSocket. Helper callbacks keep the shared peersId list and
 * the video layout current. A screenshot request arms isShot, and onFrame saves the frame, then
 * uploads it by first fetching an OAuth token and then posting JSON. Leaving sends a leave message
 * to every remote id in peersId and then exits the room.
 */
package com.zenterex.yipeitong.webrtcVideo;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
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
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.Config;
import com.zenterex.yipeitong.FlashlightHelper;
import com.zenterex.yipeitong.R;
import com.zenterex.yipeitong.common.EPSoftKeyBoardListener;
import com.zenterex.yipeitong.utils.SystemUtils;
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
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.VideoSink;

/**
 * Serves as the click listener for its own buttons, as the event sink handed to WebRTCHelper, and
 * as the frame listener attached to localVideoView for one-shot screenshots.
 */
public class CallerFragment extends Fragment implements View.OnClickListener,IWebRTCHelper,EglRenderer.FrameListener  {
    public static final String TAG = "CallerFragment";
    /**
     * Content type of the screenshot upload body built in postJson.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    ImageView shoptImg, quit, btnSendMsg;
    /**
     * Created in initData; every later call on it (mute toggles, exitRoom, closePeerConnection)
     * assumes initData has already run.
     */
    private WebRTCHelper helper;
    private GridView gridView;
    private ProxyRenderer localRender;
    private String room;
    /**
     * Local id: it goes first into peersId, is the sender prefix on locally shown chat rows, and
     * is skipped when leave messages are sent.
     */
    private String socketId;
    private String peerId;
    private EglBase rootEglBase;
    /**
     * Filled with three ProxyRenderers keyed "0" to "2" by initRemoteRender before the map is
     * passed to createLocalTrack.
     */
    private Map<String, VideoSink> remoteSinks = new HashMap<>();
    private WebSocketClient webSocket;
    /**
     * Set once this side quits or the room is dissolved; onCloseWithId then ignores departures and
     * onDestroy skips sending leave messages again.
     */
    private boolean isCloseRoom;
    private VideoView localVideoView;
    private TRTCVideoViewLayout videoViewLayout;
    ImageView switchCamera;
    private SimpleAdapter adapter;
    /**
     * Rows of the chat grid, each a map with a "text" key and an "img" key; a null "img" makes the
     * ViewBinder hide the image view.
     */
    private List<Map<String, Object>> dataList;
    /**
     * One single-entry map per image download thread, added in the same order that intThreadID
     * counts, so a download runnable finds its own thread at index intId.
     */
    private List<Map<String, Thread>> threadList;
    private IMHelper imHelper;
    CheckBox mic, mute;
    private LinearLayout topBar, bottomBar;
    /**
     * Local id plus each id reported by onAddRemoteStream; entries are removed when a member
     * leaves or fails to connect.
     */
    private List<String> peersId;
    private EditText editText;
    /**
     * True while the chat grid is visible; flipped by the videotape_img button.
     */
    private boolean boolMsg;
    ImageView videoTapeImg;
    private ImageView btnFlashLight;
    private FlashlightHelper flashlightHelper;
    private boolean boolFlashLightStatus;
    ImageView minimizeImg;
    private boolean isRemoteMute;
    private boolean isShowWindowManger;
    private CallerActivity activity;
    VideoView videoView;
    /**
     * One-shot flag: onFrame saves only the first frame that arrives after a screenshot request
     * and clears the flag.
     */
    private boolean isShot;
    private AppRTCAudioManager audioManager;
    String type = "";
    /**
     * Mic toggle state, starting at true; each checkbox change passes it to toggleMute and stores
     * the inverse of the result.
     */
    private boolean micoff = true;
    private int intCameraSwitchTimes = 1;
    int intCameraNumbers = 0;
    /**
     * intMovedHeight is this value minus the visible height that the keyboard listener reports;
     * intPreviousHeightChange holds the last moved height, so views are re-raised only when it
     * changes.
     */
    private int intScreenVisiableHeight = 0;
    private int intPreviousHeightChange = 0;
    private int intMovedHeight = 0;
    /**
     * mTimer runs mTimerTask every 100 ms and mShowTimeTask every 1000 ms; stopTimer cancels all
     * three and sets them to null.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    private TimerTask mShowTimeTask;
    LinearLayout recordContainer;
    TextView recordTimeTv;
    /**
     * Seconds shown in recordTimeTv; it is incremented on the timer thread and reset to 0 by
     * stopTimer.
     */
    private int count;

    boolean isVideoing = true;
    ProgressDialog progressDialog;
    FloatVideoWindowService mFloatVideoWindowService;
    public boolean isbindService;
    /**
     * When the floating-window service binds, the service instance taken from its binder replaces
     * the one created in showWindowManager, and the local preview is handed to it.
     */
    ServiceConnection mVideoServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            FloatVideoWindowService.MyBinder myBinder = (FloatVideoWindowService.MyBinder) service;
            mFloatVideoWindowService = myBinder.getService();
            mFloatVideoWindowService.setVideoView(activity, localVideoView, "caller");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected");
        }
    };

    private OkHttpClient okHttpClient;
    private Thread uploadThread = null;
    private String strRegistNo;
    private String strLicenseNo;
    /**
     * Written by OkHttp callback threads and polled by postJson's waiting loop; volatile makes
     * those writes visible to the spinning thread.
     */
    private volatile boolean boolTokenFetched = false;
    private volatile boolean boolTokenFailed = false;
    /**
     * Concatenated, type first, into the Authorization header in postJson; both start empty.
     */
    private String strTokenType = "";
    private String strToken = "";
    /**
     * Callback fired from getTokens once a token response parses as JSON.
     */
    public interface TokenFetched {
        void tokenFetched(String strToken);
    }
    /**
     * Index that the next getPicbyUrl download thread gets in threadList; incremented after each
     * thread starts.
     */
    public int intThreadID = 0;
    private TokenFetched iTokenFetched = null;
    /**
     * Requires non-null arguments and a CallerActivity host; the cast throws ClassCastException
     * for any other activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (CallerActivity) getActivity();
        Bundle args = getArguments();
        type = args.getString("type");
        socketId = args.getString("socketId");
        peerId = args.getString("callId");
        room = args.getString("roomName");
        strLicenseNo = args.getString("licenseNo");
        strRegistNo = args.getString("registNo");
        Log.e("websocket", "type= " + type + "socketId= " + socketId + "peerId= " + peerId);

        peersId = new ArrayList<>();
        // The only listener sets boolTokenFetched, which releases the wait loop in postJson.
        setOnTokenFetchListener(new TokenFetched() {
            @Override
            public void tokenFetched(final String strToken) {
                boolTokenFetched = true;
            }
        });
        // Used only for the token request; postJson builds its own client for the upload.
        okHttpClient = new OkHttpClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chatroom_layout, container, false);
        initView(v);
        initData();
        return v;
    }

    /**
     * Order matters here: the EGL context and sinks exist before the layout and helper use them,
     * and the helper is fully configured before the local track is created.
     */
    private void initData() {
        boolMsg = true;
        boolFlashLightStatus = false;
        System.out.println("caller starting");
        // The local id is added first, so peersId always contains it and leave loops must skip it.
        peersId.add(socketId);
        rootEglBase = EglBase.create();
        localRender = new ProxyRenderer();
        initRemoteRender();
        videoViewLayout.setUserId(socketId);
        // The layout's first video view becomes the full-size local preview, and localRender
        // forwards local camera frames to it.
        videoViewLayout.initView(activity, rootEglBase);
        localVideoView = videoViewLayout.getCloudVideoViewByIndex(0);
        localVideoView.setUserId(socketId);
        localVideoView.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        localVideoView.setLayoutParams(lp);
        localRender.setTarget(localVideoView);

        helper = new WebRTCHelper(activity, rootEglBase, this);
        // The helper is given the callee id, this side's socket id and the shared websocket before
        // createLocalTrack starts capture.
        helper.initSocket(peerId, true);
        helper.setSocketId(socketId);
        helper.setWebSocket(webSocket);
        helper.createLocalTrack(localRender, remoteSinks);
        // Static flag on WebSocketClient marking a video session in progress.
        WebSocketClient.boolVideoStatus = true;
        audioManager = AppRTCAudioManager.create(activity.getApplicationContext());
        // Device-change events are received but ignored; start is needed so audio routing is
        // active during the call.
        audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> set) {
            }
        });


        // Reports acceptance of peerId to the websocket's event listener only when one is
        // registered.
        if (webSocket.events != null) {
            Log.d(TAG, "accepted calling onAccept Method events");
            webSocket.events.onAccept(peerId);
        }

    }

    /**
     * Looks up views, sets listeners and creates the chat adapter; it also sets the websocket's IM
     * helper, so webSocket must already be set.
     */
    private void initView(View v) {
        topBar = (LinearLayout) v.findViewById(R.id.linearLayout);
        bottomBar = (LinearLayout) v.findViewById(R.id.linearLayout2);
        flashlightHelper = new FlashlightHelper(getContext());
        recordContainer = v.findViewById(R.id.calling_record_ll);
        recordTimeTv = v.findViewById(R.id.calling_record_time_tv);
        videoViewLayout = (TRTCVideoViewLayout) v.findViewById(R.id.wr_vview_call);
        quit = (ImageView) v.findViewById(R.id.bt_quit);
        quit.setOnClickListener(this);
        shoptImg = (ImageView) v.findViewById(R.id.shopt_img);
        shoptImg.setOnClickListener(this);
        gridView = (GridView) v.findViewById(R.id.gvMsgList);
        editText = (EditText) v.findViewById(R.id.editText);
        // Seeds the grid with one header row whose text reads "current chat messages" and which
        // has no image.
        final String[] from = {"当前聊天消息"};
        threadList = new ArrayList<>();
        dataList = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < from.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("text", from[i]);
            map.put("img", null);
            dataList.add(map);
        }
        final String[] adapter_from = {"text", "img"};
        final int[] adapter_to = {R.id.text, R.id.img};
        adapter = new SimpleAdapter(getContext(), dataList, R.layout.gridview_item, adapter_from, adapter_to);
        // Returning true stops SimpleAdapter's default binding: an ImageView shows a Bitmap or is
        // hidden for null, and a TextView shows a String; false falls back to the default binding.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object o, String textRepresentation) {
                if (view instanceof ImageView) {
                    if (o == null) {
                        view.setVisibility(View.GONE);
                        System.out.println("image is gone");
                    } else {
                        // A non-null value that is not a Bitmap leaves the ImageView unchanged but
                        // is still reported as bound.
                        if (o instanceof Bitmap) {
                            view.setVisibility(View.VISIBLE);
                            ImageView iv = (ImageView) view;
                            iv.setImageBitmap((Bitmap) o);
                        }
                    }
                    return true;
                } else if (view instanceof TextView && o instanceof String) {
                    TextView textView = (TextView) view;
                    String s = (String) o;
                    textView.setText(s);
                    return true;
                } else {
                    return false;
                }
            }
        });
        gridView.setAdapter(adapter);

        videoTapeImg = (ImageView) v.findViewById(R.id.videotape_img);
        videoTapeImg.setOnClickListener(this);


        switchCamera = (ImageView) v.findViewById(R.id.btn_switchCamera_room);
        switchCamera.setOnClickListener(this);

        btnFlashLight = (ImageView) v.findViewById(R.id.imageView2);
        btnFlashLight.setOnClickListener(this);


        minimizeImg = (ImageView) v.findViewById(R.id.minimize_btn);
        // Minimizing goes through the overlay-permission check, which opens the floating window
        // only once permission is held.
        minimizeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSettingCanDrawOverlays();
            }
        });

        btnSendMsg = (ImageView) v.findViewById(R.id.btnSendMsg);
        btnSendMsg.setOnClickListener(this);
        mute = (CheckBox) v.findViewById(R.id.iv_mute);
        // Ignores the new checked value and decides from isRemoteMute alone, then stores the
        // inverse of what toggleRemoteMute returns.
        mute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (isRemoteMute) {
                    isRemoteMute = !helper.toggleRemoteMute(true, null);
                } else {
                    isRemoteMute = !helper.toggleRemoteMute(false, null);
                }
            }
        });
        mic = (CheckBox) v.findViewById(R.id.iv_mic);
        mic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (micoff) {
                    micoff = !helper.toggleMute(true);
                } else {
                    micoff = !helper.toggleMute(false);
                }
            }
        });

        // These callbacks arrive off the UI thread, so adapter changes are posted with
        // runOnUiThread.
        imHelper = new IMHelper() {
            @Override
            public void onMessageArrived(String sender, String msg) {
                System.out.println("发送者:" + sender + "收到的信息" + msg);
                final String strMsg = sender + ":" + msg;
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("text", strMsg);
                        map.put("img", null);
                        dataList.add(map);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onImageMessageArrived(String strSender, String strUrlPic) {
                System.out.println("发送者:" + strSender + "收到的信息" + strUrlPic);
                getPicbyUrl(strUrlPic, strSender);
            }

            @Override
            public void onCustomMessageArrived(String sender, String msg) {
                System.out.println("自定义信息 发送者:" + sender + "收到的信息" + msg);
                // A remote "screenshot" custom message starts the same capture path as the local
                // screenshot button.
                if (msg.equals("screenshot")) {
                    shoptImg.setClickable(false);
                    isShot = true;
                    if (localVideoView != null)
                        localVideoView.addFrameListener(CallerFragment.this, 1);
                }
            }
        };
        webSocket.setImHelper(imHelper);
        // Only keyBoardRuning acts; it receives the current visible height.
        EPSoftKeyBoardListener.setListener(activity, new EPSoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {

            }

            @Override
            public void keyBoardHide(int height) {
            }

            @Override
            public void keyBoardRuning(int height) {
                if (intScreenVisiableHeight - height == 0) {
                    intMovedHeight = 0;
                } else {
                    intMovedHeight = intScreenVisiableHeight - height;
                }

                if (intPreviousHeightChange != intMovedHeight) {
                    System.out.println("当前可见高度:" + height + " 变化高度：" + intMovedHeight);
                }


                // Either way the top bar, bottom bar and chat grid are raised again, so they stay
                // above the video views after the layout changes.
                if (intPreviousHeightChange != intMovedHeight) {
                    if (intMovedHeight == 0) {
                        bringAllSubViewToFront();
                    } else {
                        bringAllSubViewToFront();
                    }
                }
                intPreviousHeightChange = intMovedHeight;

            }


        });


        // Raises the overlay views once at start, above the video layout inflated under them.
        bringAllSubViewToFront();
    }

    /**
     * Looks up the platform dimen by name; if it is absent the identifier is 0 and
     * getDimensionPixelSize throws Resources.NotFoundException.
     */
    public static int getStatusBarHeight(Context activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        int height = resources.getDimensionPixelSize(resourceId);
        return height;
    }

    /**
     * 显示悬浮窗
     */
    public void showWindowManager() {
        // Sends the task to the background and binds with BIND_AUTO_CREATE; isbindService holds
        // the bind result, which onClose checks before unbinding.
        activity.moveTaskToBack(true);
        mFloatVideoWindowService = new FloatVideoWindowService();
        Intent intent = new Intent(activity, FloatVideoWindowService.class);
        isbindService = activity.bindService(intent, mVideoServiceConnection, Context.BIND_AUTO_CREATE);
        isShowWindowManger = true;
    }

    /**
     * Must be called before onCreateView, since initView and initData use this client.
     */
    public void setWebSocket(WebSocketClient webSocket) {
        this.webSocket = webSocket;
    }

    /**
     * 开启悬浮窗管理权限
     */
    private void requestSettingCanDrawOverlays() {

        // From API 26 it opens the overlay settings screen without package data, from 23 to 25
        // with a package URI, and below 23 it opens the window at once because no runtime
        // permission exists; request code 1008 goes to the activity's onActivityResult.
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.O) {     //设备版本不低于26，

            if (!Settings.canDrawOverlays(activity)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                activity.startActivityForResult(intent, 1008);

            } else {
                //拥有悬浮窗权限，开启服务(自己的逻辑)
                showWindowManager();
            }
        } else if (sdkInt >= Build.VERSION_CODES.M) {  //Android 6.0 + 到Android 8.0
            if (!Settings.canDrawOverlays(activity)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, 1008);
            } else {
                //拥有悬浮窗权限，开启服务(自己的逻辑)
                showWindowManager();
            }
        } else {        //Android 6.0 以下 直接开启服务
            //开启服务(自己的逻辑)
            showWindowManager();
        }

    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id; the camera button casts the helper's capturer to
        // CameraVideoCapturer and switches with no result handler.
        int id = v.getId();
        if (id == R.id.bt_quit) {
            // Set before the leave messages and exit, so the helper's later onCloseWithId calls
            // return early and onDestroy does not send leave messages again.
            isCloseRoom = true;
            for (String peerId : peersId) {
                if (peerId.equals(socketId)) {
                    continue;
                }
                webSocket.sendText(JsonUtils.sendLeave("WEBRTC", socketId, peerId, room, strLicenseNo, strRegistNo));

            }
            exit();
        } else if (id == R.id.btn_switchCamera_room) {
            ((CameraVideoCapturer) helper.getVideoCapturer()).switchCamera(null);
        } else if (id == R.id.shopt_img) {
            // The button stays disabled until the upload or token request reports back, where it
            // is enabled again.
            shoptImg.setClickable(false);
            isShot = true;
            // Scale 1 asks for a full-size frame; it is delivered to onFrame on the renderer's
            // thread.
            if (localVideoView != null)
                localVideoView.addFrameListener(CallerFragment.this, 1);
        } else if (id == R.id.btnSendMsg) {
            String strMsg = editText.getText().toString();
            // Empty input is ignored; otherwise the row is shown locally with the own id as prefix
            // and then sent to peerId.
            if (!strMsg.equals("")) {
                System.out.println("文本信息" + strMsg);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("text", socketId + ":" + strMsg);
                map.put("img", null);
                dataList.add(map);
                adapter.notifyDataSetChanged();

                webSocket.sendText(JsonUtils.sendIMMsg(socketId, peerId, editText.getText().toString()));
                editText.setText("");
            }
        } else if (id == R.id.videotape_img) {
            // INVISIBLE hides the chat grid but keeps its layout space.
            boolMsg = !boolMsg;
            if (boolMsg) {
                gridView.setVisibility(View.VISIBLE);
                videoTapeImg.setImageResource(R.drawable.hide_msg_log);
            } else {
                gridView.setVisibility(View.INVISIBLE);
                videoTapeImg.setImageResource(R.drawable.show_msg_log);
            }
        } else if (id == R.id.imageView2) {
            // The icon is set to the action the next tap will perform, for example "turn off"
            // right after the torch opens.
            boolFlashLightStatus = !boolFlashLightStatus;
            if (boolFlashLightStatus) {
                btnFlashLight.setImageResource(R.drawable.turn_off_torch);
                flashlightHelper.open();
            } else {
                btnFlashLight.setImageResource(R.drawable.turn_on_torch);
                flashlightHelper.close();
            }
        }
    }


    /**
     * 开启计时器
     */
    private void startTimer() {
        // Timer and tasks are created lazily; a cancelled Timer cannot be rescheduled, which is
        // why stopTimer sets it to null so the next call builds a new one.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    videoView.addFrameListener(activity, 1);
                }
            };
        }
        if (mShowTimeTask == null) {
            mShowTimeTask = new TimerTask() {
                @Override
                public void run() {
                    // Counts one tick per second on the timer thread; for example after 65 ticks
                    // the label shows formatTime(65).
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

        if (mTimer != null && mTimerTask != null && mShowTimeTask != null) {
            mTimer.schedule(mTimerTask, 0, 100);
        }
        mTimer.schedule(mShowTimeTask, 0, 1000);
    }

    /**
     * 关闭计时器
     */
    private void stopTimer() {
        // Cancels the timer and both tasks and resets the counter to 0 for the next recording.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mShowTimeTask != null) {
            mShowTimeTask.cancel();
            mShowTimeTask = null;
            count = 0;
        }
    }


    /**
     * Start and stop hooks that a host can set with setVideoInterface.
     */
    private VideoInterface mVideoInterface;

    public interface VideoInterface {
        void start();

        void stop();
    }

    public void setVideoInterface(VideoInterface videoInterface) {
        mVideoInterface = videoInterface;
    }

    /**
     * Three ProxyRenderers keyed "0", "1" and "2", used as the remote sink map for
     * createLocalTrack.
     */
    private void initRemoteRender() {
        for (int i = 0; i < 3; i++) {
            remoteSinks.put(String.valueOf(i), new ProxyRenderer());
        }
    }


    /**
     * Only asks the helper to leave the room; leave messages are sent by the callers before they
     * call it.
     */
    public void exit() {
        helper.exitRoom();
    }


    /**
     * Unbinds the floating-window service and puts localVideoView back into videoViewLayout at
     * full size; unbindService throws IllegalArgumentException if the connection is not bound.
     */
    public void unbind() {
        Log.e(TAG, "unbind");
        activity.unbindService(mVideoServiceConnection);
        if ("HONOR".equals(Build.BRAND) || "HUAWEI".equals(Build.BRAND)) {
            // The view is removed from its current parent first because a View can have only one
            // parent, and addView would throw IllegalStateException otherwise.
            if (localVideoView.getParent() != null) {
                ((ViewGroup) localVideoView.getParent()).removeView(localVideoView);
            }
            VideoView videoView = localVideoView;
            if (videoView != null) {
                videoViewLayout.removeAllViews();
                videoViewLayout.addView(videoView);
                videoView.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                videoView.setLayoutParams(lp);
                videoViewLayout.updateLayoutFloat();
            }

        } else {
            if (localVideoView.getParent() != null) {
                ((ViewGroup) localVideoView.getParent()).removeView(localVideoView);
            }
            VideoView videoView = localVideoView;
            if (videoView != null) {
                videoViewLayout.removeAllViews();
                videoViewLayout.addView(videoView);
                videoView.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                videoView.setLayoutParams(lp);
                videoViewLayout.updateLayoutFloat();
            }
        }
    }

    /**
     * Order sets the stacking: each call puts its view on top of its siblings, so the chat grid
     * ends up highest.
     */
    public void bringAllSubViewToFront() {
        topBar.bringToFront();
        bottomBar.bringToFront();
        gridView.bringToFront();
        System.out.println("bring views to front");
    }

    @Override
    public void onAddRemoteStream(String remoteUserId, ProxyRenderer endPoint) {
        peersId.add(remoteUserId);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bringAllSubViewToFront();
            }
        });
    }

    @Override
    public void onCloseWithId(final String socketId) {
        Log.d(TAG, "leaving 1");
        if (isCloseRoom) {
            return;
        }
        videoViewLayout.onMemberLeave(socketId);
        peersId.remove(socketId);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiUtil.showToast(activity, socketId + "离开了房间。");
            }
        });
        Log.i("dds_webrtc", "有用户离开    " + socketId);

    }

    @Override
    public void onConnected(final String socketid) {
        Log.d(TAG, socketid + "已连接");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiUtil.showToast(activity, socketid + " 已连接！");
            }
        });
    }

    @Override
    public void onDisconnected(String socketid) {
        Log.w(TAG, socketid + "失去连接");
    }

    @Override
    public void onConnectFaild(final String socketid) {
        Log.w(TAG, socketid + "已断开");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiUtil.showToast(activity, socketid + "已断开连接");
                videoViewLayout.onMemberLeave(socketid);
                peersId.remove(socketid);
                helper.closePeerConnection(socketid);
            }
        });


    }

    @Override
    public void onClose() {
        Log.d(TAG, "leaving 0");
        quit.setClickable(false);
        if (isbindService)
            activity.unbindService(mVideoServiceConnection);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiUtil.showToast(activity, "房间已被解散！");
                isCloseRoom = true;
                activity.finish();
            }
        });
    }


    @Override
    public void onFrame(final Bitmap bitmap) {
        if (!isShot)
            return;
        isShot = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                savePhoto(bitmap);
            }
        }).start();
    }

    /**
     * 保存拍摄到的照片到手机的路径
     */
    private void savePhoto(Bitmap bitmap) {
        //创建路径
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dsPic";
        Log.d(TAG, "frame path: " + path);
        // Creates the dsPic folder under external storage when it is missing; mkdir makes only
        // that last level.
        File appDir = new File(path);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        //照片命名
        long currentTime = System.currentTimeMillis();
        // The file name is the current time in milliseconds.
        String name = currentTime + ".png";
        //创建照片文件
        File file = new File(path + "/" + name);
        // 打开文件输出流
        FileOutputStream fos = null;
        try {
            // Writes the bitmap as JPEG at quality 100; a write failure goes to the catch block,
            // which shows an error toast.
            fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            //关闭输出流
            bos.close();

            //照相成功提示
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Base64.DEFAULT inserts line breaks, so the upload strips every CR and LF
                    // before building the JSON.
                    final String strPicture = Bitmap2StrByBase64(bitmap);
                    System.out.println("sendName" + socketId + "receiverName" + peerId);


                    // postJson waits for a token, so it runs on its own thread; uploadThread is
                    // cleared again in postJson's response handler.
                    uploadThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "上传图片..." + strPicture);
                            postJson(JsonUtils.constructPicUploadJson(strPicture.replaceAll("\r|\n", ""), strLicenseNo, strRegistNo));
                        }
                    });
                    uploadThread.start();
                    // The peer is notified right after the upload starts, without waiting for its
                    // result.
                    webSocket.sendText(JsonUtils.sendFreshMsg(socketId, peerId));
                }
            });
        } catch (final IOException e) {
            //照相失败提示
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UiUtil.showToast(getActivity(), "截图失败 " + e.toString());
                }
            });
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 and returns standard Base64 text with line breaks.
     */
    public String Bitmap2StrByBase64(Bitmap bit) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bit.compress(Bitmap.CompressFormat.JPEG, 100, bos);//参数100表示最高质量
        byte[] bytes = bos.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public String Bitmap2StrByBase64(String bit) {
        // decodeFile returns null for a missing or undecodable file, and the compress call then
        // throws NullPointerException.
        Bitmap btemp = BitmapFactory.decodeFile(bit);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        btemp.compress(Bitmap.CompressFormat.JPEG, 100, bos);//参数100表示最高质量
        byte[] bytes = bos.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Returns null when the text is not valid Base64 (the exception is caught) or when the bytes
     * are not an image.
     */
    public Bitmap stringtoBitmap(String string) {
        //将字符串转换成Bitmap类型
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray;
            bitmapArray = Base64.decode(string, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Runs on the calling thread: it starts the token request, spins until one of the volatile
     * flags is set, and returns early on failure after clearing the failed flag; otherwise it
     * posts the JSON asynchronously.
     */
    private void postJson(String json) {
        // Captured so the response handler can interrupt the thread that began the upload.
        final Thread thread = Thread.currentThread();
        getTokens();
        while (true) {
            if (boolTokenFetched)
                break;
            if (boolTokenFailed) {
                boolTokenFailed = false;
                return;
            }
        }
        OkHttpClient okHttpClient = new OkHttpClient();
        Log.d(TAG, json);
        RequestBody body = RequestBody.create(JSON, json);

        // The Authorization value is the token type followed directly by the token, both set by
        // getTokens.
        Request request = new Request.Builder()
                .url(Config.URL_UPLOAD_PHOTO)
                .header("Authorization", strTokenType + strToken)
                .post(body)
                .build();
        Call call = okHttpClient.newCall(request);
        //异步调用并设置回调函数
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body can be read only once, so it is kept in strRes for logging and
                    // parsing.
                    String strRes = response.body().string();
                    Log.i(TAG, "图片上传结果" + strRes);
                    JSONObject res;
                    try {
                        res = new JSONObject(strRes);
                        // A missing or non-boolean "success" throws JSONException, which is routed
                        // to onFailure so the button is enabled again.
                        boolean isSuc = res.getBoolean("success");
                        if (isSuc) {
                            Log.i(TAG, "图片上传成功");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UiUtil.showToast(getActivity(), "截图成功");
                                    shoptImg.setClickable(true);
                                }
                            });
                        } else {
                            Log.i(TAG, "图片上传失败");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UiUtil.showToast(getActivity(), "截图失败 ");
                                    shoptImg.setClickable(true);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFailure(call, new IOException(e));
                    }
                } finally {
                    // Runs whether or not parsing succeeded; it interrupts the uploading thread
                    // and clears the field.
                    thread.interrupt();
                    uploadThread = null;
                }

            }

            @Override
            public void onFailure(Call call, IOException e) {
                //  请求失败
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UiUtil.showToast(getActivity(), "截图失败 ");
                        shoptImg.setClickable(true);
                    }
                });
            }
        });
    }

    /**
     * Each call captures the current intThreadID inside its runnable, registers the thread at that
     * index, starts it and then increments the counter; for example the first call uses index 0
     * and leaves intThreadID at 1.
     */
    private void getPicbyUrl(final String strPath, final String strSendName) {
        Runnable screenThread = new Runnable() {
            int intId = intThreadID;

            @Override
            public void run() {
                Bitmap bm;
                try {
                    URL aURL = new URL(strPath);
                    URLConnection conn = aURL.openConnection();
                    conn.connect();
                    // decodeStream returns null for data that is not an image, which gives a row
                    // with a hidden image; a bad URL or an IO error is printed and adds no row.
                    bm = BitmapFactory.decodeStream(conn.getInputStream());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("text", strSendName + ":");
                            map.put("img", bm);
                            dataList.add(map);
                            adapter.notifyDataSetChanged();
                            // Each entry holds exactly one thread, so element 0 is the download
                            // thread, which is interrupted once its row is added.
                            Map<String, Thread> tMap = threadList.get(intId);
                            Log.d(TAG, "正在杀线程");
                            Thread thread = (Thread) tMap.values().toArray()[0];
                            thread.interrupt();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };


        Thread screenShotThread = new Thread(screenThread);
        Map<String, Thread> tMap = new HashMap<>();
        tMap.put(String.valueOf(intThreadID), screenShotThread);
        threadList.add(tMap);
        screenShotThread.start();
        intThreadID++;


    }

    /**
     * Stores the single callback that getTokens fires after a successful parse.
     */
    private void setOnTokenFetchListener(TokenFetched listener) {
        iTokenFetched = listener;
    }

    /**
     * Posts a password-grant form to the token endpoint; on failure it shows a toast, enables the
     * button and sets boolTokenFailed so postJson stops waiting.
     */
    private void getTokens() {
        RequestBody formBody = new FormBody.Builder()
                .add("username", "YOUR_USERNAME")
                .add("password", "YOUR_PASSWORD")
                .add("grant_type", "password")
                .add("client_secret", "YOUR_CLIENT_SECRET")
                .add("client_id", "YOUR_CLIENT_ID")
                .build();
        Request request = new Request.Builder()
                .url(Config.URL_OAUTH_TOKEN)
                .post(formBody)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UiUtil.showToast(getActivity(), "截图失败 ");
                        shoptImg.setClickable(true);
                    }
                });
                boolTokenFailed = true;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.e(TAG, "token response received");
                JSONObject object = null;
                try {
                    object = new JSONObject(result);
                    // optString returns an empty string for a missing key, so a response without a
                    // token still counts as fetched.
                    strToken = object.optString("access_token");
                    strTokenType = object.optString("token_type");
                    iTokenFetched.tokenFetched(strToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON takes the same failure path, which sets
                    // boolTokenFailed.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        audioManager.stop();
        if (isCloseRoom) {
            rootEglBase.release();
            return;
        }
        for (String peerId : peersId) {
            if (peerId.equals(socketId)) {
                continue;
            }
            webSocket.sendText(JsonUtils.sendLeave("WEBRTC", socketId, peerId, room, strLicenseNo, strRegistNo));

        }
        exit();
        rootEglBase.release();
    }
}
