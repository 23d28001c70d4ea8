/*
 * Posts a notification whose title and content come from the starting Intent; tapping it opens
 * MainActivity. createNotificationBuilder picks a builder bound to a channel when
 * GuNotificationChannel supplies an id. makeNotification then fills that builder in and returns
 * the finished notification.
 */
package com.telrenix.survey.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.telrenix.survey.MainActivity;
import com.telrenix.survey.R;
import com.telrenix.survey.notification.GuNotificationChannel;

/**
 * Runs each request on a worker thread, and stops itself once none is queued. Title and content
 * come from the "title" and "content" extras and may be null if those extras are absent.
 */
public class NotificationService extends IntentService {
    private static final String TAG = "NotificationService";

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");

        Intent launchIntent = new Intent(getApplicationContext(), MainActivity.class);
        // With request code 0 and FLAG_UPDATE_CURRENT below, every request reuses one
        // PendingIntent for this ACTION_MAIN launch.
        launchIntent.setAction(Intent.ACTION_MAIN);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = createNotificationBuilder();

        Notification notification = makeNotification(notificationBuilder, title, content, pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Every request uses notification id 1, so a new notification replaces one still on screen
        // instead of adding another.
        notificationManager.notify(1, notification);
    }

    /**
     * setAutoCancel removes the notification when it is tapped. On O and later the channel, not
     * setDefaults or setPriority, decides sound, vibration and importance.
     */
    private Notification makeNotification(NotificationCompat.Builder builder, String title, String content, PendingIntent pendingIntent) {
        return builder
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.push_small)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.push))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setNumber(0)
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * 根据渠道是否可用创建通知栏builder
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        NotificationCompat.Builder builder;
        String channelId = GuNotificationChannel.getChannelId(this);
        // Null means the device or the target SDK is below O, where notifications are built
        // without a channel.
        if (channelId == null)
            builder = new NotificationCompat.Builder(this);
        else
            builder = new NotificationCompat.Builder(this, channelId);
        return builder;
    }
}
