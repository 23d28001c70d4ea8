/*
 * Manages a single high-importance notification channel whose id, name and description come from
 * NotificationChannelEnum.GU_CHANNEL. Each public method first requires that the device runs
 * Android O or later and that the app targets O or later. When either is lower, getChannelId and
 * getGuMessageNotificationChannel return null and createGuMessageNotificationChannel does nothing.
 * Callers create the channel once, then pass getChannelId to notification builders, which fall
 * back to builders without a channel when the id is null.
 */
package com.telrenix.survey.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class GuNotificationChannel {
    private static final String TAG = "GgNotificationChannel";

    public static String getChannelId(Context context) {
        return isBuildAndTargetO(context) ? NotificationChannelEnum.GU_CHANNEL.getId() : null;
    }

    // 创建通知渠道（不存在时）
    public static void createGuMessageNotificationChannel(Context context) {
        if (!isBuildAndTargetO(context)) return;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager==null)return;
        // Checking first means repeated calls leave an existing channel untouched instead of
        // building and submitting a new one.
        if (notificationManager.getNotificationChannel(NotificationChannelEnum.GU_CHANNEL.getId()) == null) {
            notificationManager.createNotificationChannel(buildGuMessageChannel());
        }
    }

    // 获得通知渠道
    public static NotificationChannel getGuMessageNotificationChannel(Context context) {
        if (!isBuildAndTargetO(context)) return null;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null while the channel has not yet been created.
        return notificationManager.getNotificationChannel(NotificationChannelEnum.GU_CHANNEL.getId());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static NotificationChannel buildGuMessageChannel() {
        // IMPORTANCE_HIGH lets notifications on this channel make a sound and appear as heads-up
        // alerts.
        NotificationChannel notificationChannel = new NotificationChannel(NotificationChannelEnum.GU_CHANNEL.getId(), NotificationChannelEnum.GU_CHANNEL.getName(), NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription(NotificationChannelEnum.GU_CHANNEL.getDescription());
        // 设置角标显示
        notificationChannel.setShowBadge(false);
        // 设置指示灯
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.BLUE);
        // 设置锁屏可见性
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // 设置震动
        notificationChannel.enableVibration(true);
        // The platform reads the first value as a delay and the rest as alternating on and off
        // times in milliseconds: wait 100, vibrate 200, pause 300, vibrate 400, and so on.
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        return notificationChannel;
    }

    private static boolean isBuildAndTargetO(Context context) {
        // Both checks are required because channels exist only from API 26 and are enforced only
        // for apps that target O or later, so a channel id is handed out only when both values are
        // at least O.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O;
    }
}
