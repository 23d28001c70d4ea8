/*
 * Holds the app's single WebSocket connection in static fields shared by every caller, and
 * forwards each incoming text message to JavaScript as a socket_event. Callers set canConnect,
 * address, token and the React context before initSocketClient, which builds the client and
 * connects it on a background thread. A close with any code other than 4000 starts a reconnect,
 * and clearing canConnect stops both connects and reconnects. close sends its code to the server
 * and drops the client reference.
 */
package com.telrenix.survey.socket;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.Config;
import com.alibaba.fastjson.JSON;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.telrenix.survey.MainActivity;
import com.telrenix.survey.R;
import com.telrenix.survey.holder.ContextHolder;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.handshake.ServerHandshake;

public class GWebSocketContainer {
    public static final String TAG = "GWebSocketContainer";
    public static final String SOCKET_EVENT = "socket_event";
    private static final long HEART_BEAT_RATE = 60 * 1000;
    private static final AtomicInteger count = new AtomicInteger(0);
    private static Handler mHandler = new Handler();
    /**
     * Default endpoint, replaced by GWebSocketModule.initAddress before each connection.
     */
    public static String address = Config.URL_TASK_SOCKET;
    public static String token = "";
    public static GWebSocketClient client;
    public static ReactContext context;
    /**
     * Gate checked by initSocketClient, connect and reconnectBlocking. It starts false, so nothing
     * connects until initAddress sets it.
     */
    public static boolean canConnect = false;

    public static void setReactContext(ReactContext reactContext) {
        GWebSocketContainer.context = reactContext;
    }

    /**
     * The token is appended as a query parameter without encoding. Address A and token T give
     * A?token=T.
     */
    public static String getWsAddress() {
        return address + "?token=" + token;
    }

    public static void close() {
        // Uses 4000, the code the client's onClose treats as deliberate, so this close never
        // triggers a reconnect.
        close(4000, "正常关闭");
    }

    public static void close(int code, String reason) {
        try {
            if (client != null) {
                client.close(code, reason);
            }
        } catch (Exception e) {
            Log.e(TAG, "close socket error", e);
        } finally {
            // Cleared in finally so that a failed close still leaves no stale client. A reconnect
            // thread that runs afterwards finds null and does nothing.
            client = null;
        }
    }

    public static void sendMessage(String message) {
        // Messages sent while no connection is open are dropped silently, not queued.
        if (client != null && client.isOpen()) {
            try {
                client.send(message);
            } catch (Exception e) {
                Log.e(TAG, "send message exception", e);
            }
        }
    }

    public static void initSocketClient() {
        if (!canConnect) {
            Log.e(TAG, "不可以连接socket");
            return;
        }

        // URI.create throws IllegalArgumentException if address and token do not form a valid URI,
        // and it does so before any client is built.
        URI uri = URI.create(getWsAddress());

        client = new GWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                processMessage(message);
            }

            @Override
            public void onOpen(ServerHandshake handshakedata) {
                super.onOpen(handshakedata);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.e("GWebSocketClient", "webSocket断开连接");

                // 4000 marks a deliberate close; anything else triggers a reconnect
                if (code != 4000) {
                    GWebSocketContainer.reconnectBlocking();
                }

                super.onClose(code, reason, remote);
            }
        };

        // Must follow the assignment, because connect works on whichever client the static field
        // holds when its thread runs.
        connect();
    }

    /**
     * Connects the current client on a background thread.
     */
    public static synchronized void connect() {
        if (!canConnect) {
            return;
        }

        // The blocking connect runs on its own thread so the caller, such as the JavaScript bridge
        // via initAddress, is not held up. Exceptions here are only printed.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (client != null) {
                        client.connectBlocking();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Reconnects the current client on a background thread.
     */
    public static synchronized void reconnectBlocking() {
        if (!canConnect) {
            return;
        }

        // Called from onClose. Spawning a thread lets the close callback finish while the same
        // client instance reconnects to the URI and token fixed when it was built, so a new token
        // needs initAddress.
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.e(TAG, "开启重连");

                    if (client != null) {
                        client.reconnectBlocking();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * With no client this reports false, so isClose and isNull must be read together to tell a
     * client that was never created from one that is closed.
     */
    public static boolean isClose() {
        if (client != null) {
            return client.isClosed();
        }

        return false;
    }

    /**
     * 是否允许连接
     */
    public static boolean isCanConnect() {
        return canConnect;
    }

    public static boolean isNull() {
        return client == null;
    }

    public static void processMessage(String message) {
        // Messages arriving before setReactContext has been called are logged and lost.
        if (context == null) {
            Log.e(TAG, "React Context是空的");
            return;
        }

        // The raw text is passed on unparsed, so JavaScript listeners on socket_event do any
        // decoding.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(SOCKET_EVENT, message);
    }

    private static void checkLockAndShowNotification(String message) {
        Context context = ContextHolder.getApplicationContext();

        KeyguardManager km = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);

        if (km.inKeyguardRestrictedInputMode()) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            if (!pm.isScreenOn()) {
                @SuppressLint("InvalidWakeLockTag")
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");

                wl.acquire();
                wl.release();
            }

            sendNotification(message);
        } else {

            Log.e(TAG, "发送消息内容: " + JSON.toJSONString(message));

            sendNotification(message);
        }
    }

    private static void sendNotification(String message) {
        Context context = ContextHolder.getApplicationContext();

        Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel("com.telrenix.survey.service.GForegroundService", TAG, NotificationManager.IMPORTANCE_NONE);

        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(channel);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context.getApplicationContext(), MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(context, "com.telrenix.survey.service.GForegroundService")
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher, 1)
                .setContentTitle("系统消息")
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();

        notificationManager.notify(1, notification);
    }
}
