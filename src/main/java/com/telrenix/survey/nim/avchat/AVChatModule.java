package com.telrenix.survey.nim.avchat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.telrenix.survey.nim.avchat.model.notifictaion.FlashLight;
import com.telrenix.survey.nim.avchat.model.notifictaion.NimCustomNotificationData;
import com.netease.nim.avchatkit.AVChatKit;
import com.netease.nim.avchatkit.MessageEvent;
import com.netease.nim.avchatkit.event.TakePicturesHandler;
import com.netease.nim.avchatkit.event.VideoDomain;
import com.netease.nim.avchatkit.event.VideoHolder;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.video.AVChatCameraCapturer;
import com.netease.nimlib.sdk.avchat.video.AVChatVideoCapturerFactory;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Bridges the NIM audio/video chat kit to JavaScript as the module "NimAVChat". It registers on
 * the default EventBus when constructed and unregisters in onCatalystInstanceDestroy, so every
 * instance must reach that method.
 */
public class AVChatModule extends ReactContextBaseJavaModule {
    private static final String CALL_SOURCE_FROM_BROADCASTRECEIVER_KEY = "BROADCAST";
    private static final String CALL_SOURCE_FROM_INTERNAL_KEY = "INTERNAL";
    private static final String CALL_SOURCE_FROM_UNKNOWN_KEY = "UNKNOWN";
    private static final String AVCHAT_TYPE_AUDIO_KEY = "AUDIO";
    private static final String AVCHAT_TYPE_VIDEO_KEY = "VIDEO";
    private ReactContext context;
    /**
     * Static copy of the most recently constructed context. postEvent emits through this field,
     * not the instance field, so its events reach the newest module's context.
     */
    private static ReactContext reactContext;
    private String receiverId;
    private AVChatCameraCapturer avChatCameraCapturer;

    public AVChatModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
        AVChatModule.reactContext = reactContext;
        EventBus.getDefault().register(this);
    }

    @Nonnull
    @Override
    public String getName() {
        return "NimAVChat";
    }

    /**
     * Exposed to JavaScript as numeric call sources: BROADCAST 0, INTERNAL 1, UNKNOWN -1.
     */
    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        constants.put(CALL_SOURCE_FROM_BROADCASTRECEIVER_KEY, 0);
        constants.put(CALL_SOURCE_FROM_INTERNAL_KEY, 1);
        constants.put(CALL_SOURCE_FROM_UNKNOWN_KEY, -1);
        return constants;
    }

    /**
     * The promise always resolves and never rejects. On success it carries the account, on failure
     * "login failed", and on exception the exception message. Callers must compare the result with
     * the account to tell success apart.
     */
    @ReactMethod
    public void config(String account, String token, String appKey, Promise promise) {
        RequestCallback<LoginInfo> callback =
                new RequestCallback<LoginInfo>() {
                    @Override
                    public void onSuccess(LoginInfo param) {
                        // Credentials are persisted first so they survive a restart. commit()
                        // writes synchronously.
                        context.getSharedPreferences("nimAccount", Context.MODE_PRIVATE).edit()
                                .putString("account", param.getAccount())
                                .putString("token", param.getToken())
                                .putString("key", param.getAppKey()).commit();
                        AVChatKit.setAccount(param.getAccount());
                        AVChatKit.setSnapshotCallback(new PicUploadCallback());
                        avChatCameraCapturer = AVChatVideoCapturerFactory.createCameraCapturer(false);
                        AVChatManager.getInstance().setupVideoCapturer(avChatCameraCapturer);
                        // Observers are attached only after a successful login.
                        registerSystemObserver(true);
                        promise.resolve(param.getAccount());
                    }

                    @Override
                    public void onFailed(int code) {
                        Log.e("NetworkUtil", "onFailed: nim login");
                        promise.resolve("login failed");
                    }

                    @Override
                    public void onException(Throwable exception) {
                        Log.e("NetworkUtil", "onException: ", exception);
                        promise.resolve(exception.getMessage());
                    }
                };

        NIMClient.getService(AuthService.class).login(new LoginInfo(account, token, appKey)).setCallback(callback);


    }

    @ReactMethod
    public void call(String account, String bizType, int callTypeInt, int source, String extra) {
        Log.e("call", "account=============" + account);
        // Remembered so flashLight replies in onIncomingMessage go back to the last called
        // account.
        this.receiverId = account;
        // extra must be a JSON object string. A missing taskId or caseId stays null.
        Long taskId = JSON.parseObject(extra).getLong("taskId");
        Long caseId = JSON.parseObject(extra).getLong("caseId");
        VideoHolder.setVideoDomain(new VideoDomain(receiverId, taskId, caseId));
        AVChatKit.outgoingCall(context, account, bizType, callTypeInt, source, extra);
    }

    @ReactMethod
    public void isClose(Callback callback) {
        Log.e("NetworkUtil", "是否关闭==" + VideoHolder.getAvChatController());
        // Invokes the callback with true when no call controller is held, that is when no call is
        // running.
        callback.invoke(VideoHolder.getAvChatController() == null);
    }

    /**
     * 拍照
     */
    @ReactMethod
    public boolean takeSnapshot(String account) {
        // A null account falls back to the logged-in account.
        if (account != null)
            return AVChatKit.takeSnapshot(account);
        return AVChatKit.takeSnapshot(AVChatKit.getAccount());
    }

    @ReactMethod
    public void settings() {
        AVChatKit.startAVChatSettings(context);
    }

    /**
     * One method both attaches and detaches, so the three observers stay paired between login and
     * destroy.
     */
    private void registerSystemObserver(boolean register) {
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(customNotificationObserver, register);
        AVChatManager.getInstance().observeHangUpNotification(callHangupObserver, register);

        AVChatManager.getInstance().observeControlNotification(controlEventObserver, register);
    }
    /**
     * Every control event is forwarded to JavaScript as "hangupVideo" with no payload.
     */
    Observer<AVChatControlEvent> controlEventObserver = new Observer<AVChatControlEvent>() {
        @Override
        public void onEvent(AVChatControlEvent avChatControlEvent) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("hangupVideo", null);
        }
    };

    Observer<AVChatCommonEvent> callHangupObserver = new Observer<AVChatCommonEvent>() {
        @Override
        public void onEvent(AVChatCommonEvent avChatHangUpInfo) {
            Log.e("NetworkUtil", "callHangupObserver: hangupVideo");
        }
    };

    Observer<CustomNotification> customNotificationObserver = new Observer<CustomNotification>() {
        @Override
        public void onEvent(CustomNotification notification) {
            onIncomingMessage(notification);
        }
    };

    /**
     * The content is a JSON envelope with a type and a data string. "flashLight" is matched
     * exactly and the other types case-insensitively. Unknown types are ignored.
     */
    private void onIncomingMessage(CustomNotification notification) {
        final String content = notification.getContent();
        final NimCustomNotificationData data = JSON.parseObject(content, NimCustomNotificationData.class);

        Log.e("takeImg", content);
        if (data.getType().equals("flashLight")) {
            FlashLight flashLight = JSON.parseObject(data.getData(), FlashLight.class);
            if (VideoHolder.getAvChatController() != null) {
                VideoHolder.getAvChatController().toggleFlash();
            }

            // Acknowledges the toggle to receiverId with the same taskId and success true. The
            // reply is sent even when no controller was held to toggle.
            CustomNotification notif = new CustomNotification();
            notif.setSessionId(receiverId);
            notif.setSessionType(SessionTypeEnum.P2P);
            JSONObject json = new JSONObject();
            json.put("type", "flashLight");

            JSONObject dataJson = new JSONObject();
            dataJson.put("taskId", flashLight.getTaskId());
            dataJson.put("success", true);
            json.put("data", dataJson);

            notif.setContent(json.toString());
            NIMClient.getService(MsgService.class).sendCustomNotification(notif);
        } else if ("takePictures".equalsIgnoreCase(data.getType())) {
            // Only a synchronous failure is reported here. The upload result is reported later by
            // PicUploadCallback.
            boolean success = takeSnapshot(AVChatKit.getAccount());
            if (!success) {
                TakePicturesHandler.emitFailed();
            }
        } else if ("hangupVideo".equalsIgnoreCase(data.getType())) {
            Log.e("NetworkUtil", "onIncomingMessage: hangupVideo");
            postEvent("hangupVideo", "hangupVideo");

        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Observers and EventBus are detached before super, so no callbacks reach a torn-down
        // context.
        registerSystemObserver(false);
        EventBus.getDefault().unregister(this);
        super.onCatalystInstanceDestroy();
    }

    /**
     * EventBus delivers this on the main thread, and postEvent then queues it on the main looper
     * again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        postEvent("videoEvent", event.message);
    }

    /**
     * Always emits on the main thread, whatever thread the caller is on.
     */
    private void postEvent(String event, String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.e("NetworkUtil", "推送数据-"+event);
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(event, message);
            }
        });
    }
    Handler mainHandler = new Handler(Looper.getMainLooper());

}
