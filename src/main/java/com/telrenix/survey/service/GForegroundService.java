/*
 * Keeps a WebSocket link alive from a foreground service that shows an ongoing notification and
 * holds a partial wake lock. onStartCommand opens the socket through GWebSocketContainer and
 * schedules heartBeatRunnable on a static Handler every 60 seconds; each beat opens, reconnects or
 * pings the socket. The Handler and the runnable are static, so the heartbeat belongs to the
 * process rather than to one service instance. Every path that reposts the beat removes it first,
 * which keeps one beat queued. onDestroy closes the socket and starts the service again.
 */
package com.telrenix.survey.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.telrenix.survey.MainActivity;
import com.telrenix.survey.R;
import com.telrenix.survey.notification.GuNotificationChannel;
import com.telrenix.survey.socket.GWebSocketContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 服务类
 */
public class GForegroundService extends Service {
    public static final String TAG = "GForegroundService";
    public static final String FOREGROUND_TITLE = "估估查勘";
    public static final String FOREGROUND_CONTENT = "正在等待接受任务";
    private static final int FOREGROUND_SERVICE_ID = 1000;
    private static final int GRAY_SERVICE_ID = 1001;
    /**
     * 60 * 1000 milliseconds, so one minute passes between beats.
     */
    private static final long HEART_BEAT_RATE =  60 * 1000;
    private GForegroundServiceBinder mBinder = new GForegroundServiceBinder();
    private static final AtomicInteger count = new AtomicInteger(0);
   PowerManager.WakeLock wakeLock;
   /**
    * new Handler() binds to the Looper of whichever thread first loads this class, and the
    * heartbeat and reconnects all run on that thread.
    */
   private static Handler mHandler = new Handler();
    /**
     * Each beat first checks whether connecting is allowed. It then creates the socket if absent,
     * reconnects if closed, or sends {"event":1,"type":0,"context":"心跳"}. It always reschedules
     * itself, through reconnectWs when it reconnects.
     */
    private static Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            // 先判断ws状态
            if(GWebSocketContainer.isCanConnect()){
                if(GWebSocketContainer.isNull()) {
                    GWebSocketContainer.initSocketClient();
                } else if (GWebSocketContainer.isClose()) {
                    // reconnectWs schedules the next beat itself
                    reconnectWs();
                    return;
                } else {
                    Map<String,Object> message = new HashMap<>();
                    message.put("event",1);
                    message.put("type",0);
                    message.put("context","心跳");
                    // 长连状态，发送消息
                    GWebSocketContainer.sendMessage(JSON.toJSONString(message));
                }
            }
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }
    };
    /**
     * Enters the foreground with a blank Notification under GRAY_SERVICE_ID, then removes the
     * notification and stops itself, so each start lasts only for one command.
     */
    public static class GrayInnerService extends Service {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            startForeground(GRAY_SERVICE_ID, new Notification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
    /**
     * Takes the lock at most once per service instance, because a lock already present is reused.
     * acquire() has no timeout, so the lock stays held until onDestroy releases it.
     * PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off.
     */
    private void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "PostLocationService");
            if (null != wakeLock) {
                wakeLock.acquire();
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients reach the running instance through GForegroundServiceBinder.getService().
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returning START_STICKY lets the system recreate the service after it is killed. Each start
     * call schedules the heartbeat anew, in place of one already pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 启动ws
        GWebSocketContainer.initSocketClient();
        // 定时发送心跳
        mHandler.removeCallbacks(heartBeatRunnable);
        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
        // Both branches post the same notification under FOREGROUND_SERVICE_ID; only the method
        // name differs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startMyOwnForeground();
        else
            startCommonForeground();
        // Runs on every start command, but the null check inside stops repeated starts from taking
        // extra locks.
        acquireWakeLock();
        return START_STICKY;
    }

    private void startMyOwnForeground() {
        Notification notification = createNotification();
        startForeground(FOREGROUND_SERVICE_ID, notification);
    }

    private void startCommonForeground() {
        startForeground(FOREGROUND_SERVICE_ID, createNotification());
    }

    /**
     * Builds the notification for both foreground paths. In the chain below, the later
     * setSmallIcon(R.drawable.push_small) replaces the launcher icon set earlier. On O and later
     * the channel's settings, not setDefaults or setPriority, decide sound and importance.
     */
    private Notification createNotification() {
        Intent launchIntent = new Intent(getApplicationContext(), MainActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
        // refresh its contents.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder;
        String channelId = GuNotificationChannel.getChannelId(this);
        // A null id, meaning the device or the target SDK is below O, selects the builder without
        // a channel.
        if (channelId == null)
            notificationBuilder = new NotificationCompat.Builder(this);
        else
            notificationBuilder = new NotificationCompat.Builder(this, channelId);

        //创建通知基本属性
        return notificationBuilder
                .setOngoing(true)   //设置是否为一个正在进行的通知，这些通知通常是指后台正在执行的任务（如文件下载），或者是一些用户正在密切关注的事件（如即将到来的约会）
                .setSmallIcon(R.mipmap.ic_launcher, 1)  // 设置通知小ICON, 两个参数分别是图标、等级
                .setContentTitle(FOREGROUND_TITLE)      // 设置通知标题
                .setContentText(FOREGROUND_CONTENT)    // 设置通知内容
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.push_small)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.push))
                .setAutoCancel(true)
                .setNumber(0)
                .setContentIntent(pendingIntent)    //设置点击通知时的操作
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_MAX) //设置该通知优先级
                .build();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        Intent intent = new Intent(getApplicationContext(), GForegroundService.class);

        // Closes the socket with code 4000 and releases the wake lock, then starts this service
        // again, so it comes back after being destroyed.
        GWebSocketContainer.close(4000,"销毁准备重连");
        // Releases only while the lock is held, since releasing a lock that is not held throws.
        if (null != wakeLock && wakeLock.isHeld()) wakeLock.release();
        startService(intent);
    }
    /**
     * 重连ws，并重新开始心跳
     */
    private static void reconnectWs() {
        // Removing first drops any beat already queued, so only the beat posted below remains
        // scheduled after the reconnect.
        mHandler.removeCallbacks(heartBeatRunnable);
        GWebSocketContainer.reconnectBlocking();
        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
    }

    public class GForegroundServiceBinder extends Binder {
        public GForegroundService getService() {
            return GForegroundService.this;
        }
    }

}
