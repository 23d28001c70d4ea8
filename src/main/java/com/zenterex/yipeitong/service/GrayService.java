package com.zenterex.yipeitong.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the process in the foreground under the fixed id GRAY_SERVICE_ID; the nested
 * GrayInnerService shares that id.
 */
public class GrayService extends Service {
    private static final int GRAY_SERVICE_ID = 1001;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class GrayInnerService extends Service {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Enters the foreground with the outer service's id, then immediately leaves it,
            // removing the notification (true), and stops.
            startForeground(GRAY_SERVICE_ID, new Notification());
            // 关键点，结束自己
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Below API 18 the service enters the foreground directly; otherwise it first starts the
        // inner service.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(GRAY_SERVICE_ID, new Notification());
        }else {
            // 启动内部服务，它以同样的id进入前台后立即结束自己
            Intent innerIntent = new Intent(this, GrayInnerService.class);
            startService(innerIntent);
            // 都设置同样的id
            startForeground(GRAY_SERVICE_ID, new Notification());
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
