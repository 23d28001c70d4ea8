/*
 * Gathers static helpers used by the web front end and the push handlers. They store ring and
 * vibration choices and preview them, keep the launcher badge count in the preference "count",
 * post notifications from JSON messages, return the stored push client ids, read photo GPS data
 * and start video calls. The static fields are shared state: Login sets the token and organisation
 * id used by later requests, strUserId becomes the account that checkIsOnline checks, and
 * mainActivity must be assigned before a call check gets its response. One call path runs
 * startVideoController, then checkIsOnline, then mainActivity.showVideo; another runs videoTRtTC,
 * then getUserSig, then TRTCCallerActivity.
 */
package com.zenterex.yipeitong.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.Config;
import com.zenterex.yipeitong.R;
import com.zenterex.yipeitong.SDK_WebApp;
import com.zenterex.yipeitong.SampleApplicationLike;
import com.zenterex.yipeitong.SharedPreferencesUtils;
import com.zenterex.yipeitong.trtcTencentVideo.TRTCCallerActivity;
import com.zenterex.yipeitong.webrtcVideo.CalledActivity;
import com.zenterex.yipeitong.webrtcVideo.CallerActivity;
import com.dalsanor.webrtclib.ws.JsonUtils;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WEBUtils {

    static String sdcard = Environment.getExternalStorageDirectory().toString();

    static String SDcardBasePath = sdcard + "/Android/data/com.zenterex.yipeitong/apps/H5435BFAB";
    static String mainfestPath = SDcardBasePath + "/www/manifest.json";

    /**
     * Shared by every getUserSig request; checkIsOnline builds its own client with 100-second
     * timeouts instead.
     */
    static OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * checkIsOnline's response callback calls showVideo on this field, so it must be non-null by
     * the time a response arrives.
     */
    public static SDK_WebApp mainActivity = null;
    /**
     * Holds the player that showRing starts so that stopRing can reach it; the field still points
     * to the player after it has been released.
     */
    private static MediaPlayer mediaPlayer = null;
    public final static String TAG = "WEBUtils";

    private Context context;
    /**
     * Set by videoTRtTC; the request callbacks in getUserSig set it back to null.
     */
    private static Thread callThread = null;

    /**
     * startVideoController passes this as the account that checkIsOnline queries.
     */
    public static String strUserId = "";
    /**
     * Set by Login and sent as the Authorization header in getUserSig.
     */
    public static String strTokenCurrent = "";
    public static String UserNAME = "";
    public static String strOrgId = "";

    /**
     * Saves the choice under "showVibrator", which showPayloadNotification reads with a default of
     * true. Enabling also vibrates for 2000 ms as a preview, or shows a toast if the device has no
     * vibrator. Disabling only stores the flag.
     */
    public static void showVibration(boolean isShowVibration, Activity activity) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        boolean hasVibration = vibrator.hasVibrator();
        if (isShowVibration) {
            SharedPreferencesUtils.setParam(activity, "showVibrator", true);
            if (!hasVibration) {
                Toast.makeText(activity, "当前手机无振动传感器", Toast.LENGTH_LONG).show();

            } else {
                vibrator.vibrate(2000);
            }
        } else {
            SharedPreferencesUtils.setParam(activity, "showVibrator", false);
        }
    }

    public static void showRing(boolean isShowRing, Activity activity) {
        if (isShowRing) {
            //播放默认铃声，使用的就是系统自带的铃声。
            SharedPreferencesUtils.setParam(activity, "showRingtone", true);
            // The "showRingtone" flag is saved before playback, so it is stored even when the
            // playback below fails into the catch.
            Uri soundUri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
            // The player is kept in the static field so that stopRing can stop it; one still
            // ringing from an earlier call is released first.
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            try {
                try {
                    mediaPlayer.setDataSource(activity, soundUri);
                    // Because the player loops, the ringtone keeps playing after this method
                    // returns, until stopRing is called.
                    mediaPlayer.setLooping(true);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    // Blocks the calling thread for two seconds after playback has started.
                    Thread.sleep(2 * 1000);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {

            }

        } else {
            SharedPreferencesUtils.setParam(activity, "showRingtone", false);
        }

    }

    /**
     * Stops and releases the player that showRing started. If showRing never ran, the field is
     * null; after an earlier stopRing, the player is already released. In both cases the exception
     * is thrown inside the try and only printed.
     */
    public static void stopRing() {
        try {
            mediaPlayer.stop();
            mediaPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Works on a player that the caller owns, unlike showRing. true plays the ringtone once
     * without looping. false stops and releases the passed player, so the caller must not use it
     * again.
     */
    public static void showCallRing(MediaPlayer mediaPlayer, boolean isShowRing, Activity activity) {
        if (isShowRing) {
            Uri soundUri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
            try {
                mediaPlayer.setDataSource(activity, soundUri);
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            mediaPlayer.stop();
            mediaPlayer.release();

        }

    }

    /**
     * Reads the EXIF GPS tags of the image at path and returns a JSON string holding the raw
     * latitude text and "c", the first longitude component as a number. A missing longitude tag or
     * an unreadable file ends in the catch, which returns null.
     */
    public static String getLocationMessage(String path) {
        try {

            ExifInterface exifInterface = new ExifInterface(path);
            String longitude = exifInterface.getAttribute("GPSLongitude");
            String latitude = exifInterface.getAttribute("GPSLatitude");
            // EXIF stores each component as a rational. For "116/1,23/1,4500/100", value is 116
            // and total is 1, so c is 116.0. Minutes and seconds are not used.
            int value = Integer.parseInt(longitude.split(",")[0].split("/")[0]);
            int total = Integer.parseInt(longitude.split(",")[0].split("/")[1]);
            double c = (double) value / total;
            Log.e("test", "c= " + c);
            Log.e("test", "latitude= " + latitude);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("latitude", latitude);
            jsonObject.put("c", c);

            return jsonObject.toString(); // 注意转化为String格式！！！重要！
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a JSON array with two entries, each built from a stored client id plus a type code
     * and a name. The result looks like [{"type":"3","clientid":...,"name":...},{"type":"1",...}].
     * A missing preference gives its default, so both entries are present even before any id is
     * stored.
     */
    public static String getCilentId(Activity activity) {
        String getuiClientId = (String) SharedPreferencesUtils.getParam(activity, "clientid", "");
        String xgClientId = (String) SharedPreferencesUtils.getParam(activity, "xgClientId", "");

        Logger.e("前端获取到的推送id--->" + "个推机器码：" + getuiClientId + "\n信鸽机器码：" + xgClientId);

        JSONArray idJsonArray = new JSONArray();
        JSONObject getuiJsonObject = new JSONObject();
        JSONObject xinGeJsonObject = new JSONObject();

        try {
            getuiJsonObject.put("type", "3");
            getuiJsonObject.put("clientid", getuiClientId);
            getuiJsonObject.put("name", "getui");

            xinGeJsonObject.put("type", "1");
            xinGeJsonObject.put("clientid", xgClientId);
            xinGeJsonObject.put("name", "xinge");

            idJsonArray.put(getuiJsonObject);
            idJsonArray.put(xinGeJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return idJsonArray.toString();
    }

    /**
     * Sets the badge to an absolute value and stores it under "count", the same key that addNum
     * and reduceNum step from.
     */
    public static void showNum(Context context, int num) {
        SharedPreferencesUtils.setParam(context, "count", num);
        ShortcutBadger.applyCount(context, num);
    }

    // 添加角标
    public static void addNum(Activity activity) {
        // Reads the stored count (0 if none), adds one and writes it back before applying it, so 4
        // becomes 5.
        int badgeCount = (int) SharedPreferencesUtils.getParam(activity, "count", 0) + 1;
        SharedPreferencesUtils.setParam(activity, "count", badgeCount);
        ShortcutBadger.applyCount(activity, badgeCount);
    }

    // 减少角标
    public static void reduceNum(Activity activity) {
        int badgeCount = (int) SharedPreferencesUtils.getParam(activity, "count", 0);
        Log.e(TAG, "badgeCount = " + badgeCount);

        // The guard keeps the badge from going negative: at 0 nothing is written or applied, while
        // 3 becomes 2.
        if (badgeCount >= 1) {
            badgeCount = badgeCount - 1;
            Log.e(TAG, "badgeCount-1 = " + badgeCount);
            SharedPreferencesUtils.setParam(activity, "count", badgeCount);

            ShortcutBadger.applyCount(activity, badgeCount);
        }


    }

    /**
     * Posts a notification built from a JSON message with title, content and payload. Each post
     * uses SystemClock.uptimeMillis() as both the notification id and the PendingIntent request
     * code. As a result, notifications stack and each keeps its own payload extra instead of
     * replacing the previous one.
     */
    public static void showPayloadNotification(Context context, String msg) {

        try {
        JSONObject jsonObject = new JSONObject(msg);
        String title = jsonObject.optString("title");
        String content = jsonObject.optString("content");
        JSONObject payload = jsonObject.optJSONObject("payload");

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        mBuilder.setSmallIcon(R.drawable.ds_logo);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(content);
        mBuilder.setAutoCancel(true);
        mBuilder.setOnlyAlertOnce(true);

        //设置震动，震动需要权限
        boolean showVibrator = (boolean) SharedPreferencesUtils.getParam(context, "showVibrator", true);
        if (showVibrator) {
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

        }


        boolean showRing = (boolean) SharedPreferencesUtils.getParam(context, "showRingtone", true);
        if (showRing) {
            //设置铃声
            mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            // setDefaults replaces the earlier flags rather than adding to them, so the vibrate
            // flag is repeated here when vibration is on; otherwise it would be lost.
            mBuilder.setDefaults(showVibrator ? Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE : Notification.DEFAULT_SOUND);
        }


        Intent resultIntent = new Intent(context, SDK_WebApp.class);
        Bundle bundle = new Bundle();
        // A message without an object "payload" leaves payload null. This line then throws, and
        // nothing is posted.
        bundle.putString("data", payload.toString());
        resultIntent.putExtras(bundle);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, (int) SystemClock.uptimeMillis(), resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify((int) SystemClock.uptimeMillis(), mBuilder.build());
        // The badge is set to the payload's "count", or to 0 when it is missing or not a number.
        showNum(context, payload.optInt("count"));

        }catch (Exception e){
            Log.e(TAG,e.toString());
        }

    }



    /**
     * Uses the same layout as showPayloadNotification but always turns on sound and vibration. The
     * fixed notification id 10 and request code 0 make each new notification replace the previous
     * one, and FLAG_UPDATE_CURRENT replaces the earlier intent's "data" extra.
     */
    public static void showNotification(Context context, String msg) {

        try {
            JSONObject jsonObject = new JSONObject(msg);
            String title = jsonObject.optString("title");
            String content = jsonObject.optString("content");
            JSONObject payload = jsonObject.optJSONObject("payload");

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

            mBuilder.setSmallIcon(R.drawable.ds_logo);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(content);
            mBuilder.setAutoCancel(true);
            mBuilder.setOnlyAlertOnce(true);

            //设置震动，震动需要权限
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

            //设置铃声
            mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            // Overrides the DEFAULT_VIBRATE set above; the combined flags keep both sound and
            // vibration.
            mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);


            Intent resultIntent = new Intent(context, SDK_WebApp.class);
            Bundle bundle = new Bundle();
            bundle.putString("data", payload.toString());
            resultIntent.putExtras(bundle);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(context, 0, resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(10, mBuilder.build());
            // "count" must be a numeric string. A missing payload (nothing is posted) or a
            // non-numeric count (the badge stays) ends in the catch below, like a parse error.
            showNum(context, Integer.parseInt(payload.optString("count")));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public static void showRingAndVibration(final boolean isShowVibration, final boolean isShowRing, final Activity activity) {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try {
            factory.newDocumentBuilder().parse("sdsdsd");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Logs its arguments and hands over to checkIsOnline. senderName and videoType are not passed
     * on; strUserId is passed as the sender instead.
     */
    public static void startVideoController(Context context, String senderName, String recevicerName, String strTaskId, String videoType, String roomName, String registNo, String licenseNo, String loginName, String receiverRealName) {
        Log.e(TAG, "senderName= " + senderName + ",recevicerName= " + recevicerName + ",videoType= " + videoType + ",roomName= " + roomName + ",registNo= " + registNo + "licenseNo= " + licenseNo + "reveiverRealName= " + receiverRealName);
        Log.d(TAG, "车牌号" + licenseNo);

        checkIsOnline(context, recevicerName, strUserId, strTaskId, roomName, registNo, licenseNo, loginName, receiverRealName);


    }


    public static void checkIsOnline(final Context context, final String recevicerName, final String senderName, final String strTaskId, final String roomName, final String strRegistNo, final String strLicenseNo, final String strLoginName, final String strReceiverRealName) {

        // The account in the query is the sender, which startVideoController fills with strUserId.
        String url = Config.URL_IS_ONLINE + "?userAccount=" + senderName + "&&appId=YOUR_APP_ID";
        Log.d("CheckIsOnline URL", url);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(100, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(100, TimeUnit.SECONDS)//设置写的超时时间
                .retryOnConnectionFailure(true)
                .build();
        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();
        // The callbacks run on an OkHttp worker thread. onFailure casts context to Activity to
        // show its toast on the UI thread, so context must be an Activity.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("CheckIsOnline", "CheckIsOnline Fail>>>>>>>" + e.getMessage());
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "网络异常", Toast.LENGTH_LONG).show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.d("CheckIsOnline", "CheckIsOnline Success>>>>>>>" + result);

                try {
                    // The parse only checks that the body is JSON; none of its content is read. A
                    // body that is not JSON skips showVideo, so the call does not start.
                    JSONObject jsonObject = new JSONObject(result);
                    //视频
                    mainActivity.showVideo(context, recevicerName, strUserId, strTaskId, roomName, strRegistNo, strLicenseNo, strLoginName, strReceiverRealName);

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });


    }


    /**
     * isVideoing chooses CalledActivity over CallerActivity. The called one gets the far side and
     * this side as peerId and socketId.
     */
    public static void videoWebrtc(Context context, String receiver, String sender, String roomName, String registNo, String licenseNo) {

        SampleApplicationLike baseApplication = SampleApplicationLike.CONTEXT;

        if (baseApplication.isVideoing) {
            Intent intent = new Intent(context, CalledActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("roomName", roomName);
            bundle.putString("peerId", receiver);
            bundle.putString("socketId", sender);
            bundle.putString("registNo", registNo);
            bundle.putString("licenseNo", licenseNo);
            intent.putExtras(bundle);
            context.startActivity(intent);

        } else {
            Intent intent = new Intent();
            intent.setClass(context, CallerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("roomName", roomName);
            bundle.putString("receiver", receiver);
            bundle.putString("sender", sender);
            bundle.putString("registNo", registNo);
            bundle.putString("licenseNo", licenseNo);
            intent.putExtras(bundle);
            context.startActivity(intent);


        }

    }


    /**
     * Runs getUserSig on a new thread kept in callThread. roomName must be a decimal integer such
     * as "1234"; otherwise parseInt throws on that thread and no request is sent.
     */
    public static void videoTRtTC(Context context, final String receiver, final String sender, String roomName, final String strRegistNo, final String strLicenseNo) {
        callThread = new Thread(new Runnable() {
            @Override
            public void run() {

                Log.d("WEBUtils", sender);
                getUserSig(sender, context, receiver, sender, Integer.parseInt(roomName), strRegistNo, strLicenseNo);

            }
        });
        callThread.start();


    }


    /**
     * Posts userName as "userID" with strTokenCurrent as the Authorization header and expects a
     * JSON body with "userSig". Both isVideoing branches start TRTCCallerActivity with the same
     * extras, including roomName as an int. A body that is not JSON or lacks "userSig" ends in the
     * catch, so no call screen opens.
     */
    private static void getUserSig(String userName, final Context context, final String receiver, final String sender, final int roomName, final String strRegistNo, final String strLicenseNo) {
        String url = Config.URL_WEB_UTIL;
        // The thread of this call: a second call may already have replaced callThread.
        final Thread thread = Thread.currentThread();

        FormBody formBody = new FormBody.Builder()
                .add("userID", userName)
                .build();


        Request request = new Request.Builder()
                .header("Authorization", strTokenCurrent)

                .url(url)
                .post(formBody)
                .build();


        Log.d(TAG, formBody.toString());

        // enqueue returns at once, so callThread usually ends before these callbacks run. The
        // callbacks interrupt their own call's thread and clear the static reference.
        okHttpClient.newCall(request).enqueue(new Callback() {


            @Override
            public void onFailure(Call call, IOException e) {
                thread.interrupt();
                callThread = null;

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    SampleApplicationLike baseApplication = SampleApplicationLike.CONTEXT;
                    if (baseApplication.isVideoing) {
                        Intent intent = new Intent(context, TRTCCallerActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("roomName", roomName);
                        bundle.putString("receiver", receiver);
                        bundle.putString("sender", sender);
                        bundle.putString("registNo", strRegistNo);
                        bundle.putString("licenseNo", strLicenseNo);
                        bundle.putString("userSig", jsonObject.getString("userSig"));
                        intent.putExtras(bundle);
                        context.startActivity(intent);

                    } else {
                        Intent intent = new Intent();
                        intent.setClass(context, TRTCCallerActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("roomName", roomName);
                        bundle.putString("receiver", receiver);
                        bundle.putString("sender", sender);
                        bundle.putString("registNo", strRegistNo);
                        bundle.putString("licenseNo", strLicenseNo);
                        bundle.putString("userSig", jsonObject.getString("userSig"));
                        intent.putExtras(bundle);
                        context.startActivity(intent);


                    }

                    thread.interrupt();
                    callThread = null;

                } catch (JSONException e) {
                    e.printStackTrace();
                    thread.interrupt();
                    callThread = null;
                }


            }
        });
    }


    /**
     * Sends a register message with a random id and the organisation id over the shared websocket,
     * then stores orgID and token for later requests. userId is only logged.
     */
    public static void Login(String userId, String orgID, String token) {

        double v = Math.random();
        double v1 = v * 9.0 + 1;
        double v2 = v1 * 100000;
        // Math.random is in [0,1), so v1 is in [1,10) and randomId falls between 100000 and
        // 999999, always six digits. For example, v = 0.5 gives v1 = 5.5 and randomId = 550000.
        int randomId = (int) v2;

        // webSocket must already exist. The message goes out before strTokenCurrent is updated.
        SDK_WebApp.webSocket.sendText(JsonUtils.register("" + randomId, orgID));
        strOrgId = orgID;
        strTokenCurrent = token;
        Log.d("JsonUtils.register1", "" + userId);
        Log.d("JsonUtils.register1", "" + strOrgId);

    }

    //断开传信系统
    public static void disconnect() {
        // The flag is cleared before disconnecting, so code that reads it treats the socket as
        // down from this point on.
        SDK_WebApp.boolIsWebsocketConnected = false;
        SDK_WebApp.webSocket.disconnect();
    }


    /**
     * Opens TRTCCallerActivity directly, without the roomName and userSig extras that getUserSig
     * adds.
     */
    public static void videoTRTCTencent(Context context, String receiver, String sender, String strRegistNo, String strLicenseNo) {

        Intent intent = new Intent(context, TRTCCallerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("receiver", receiver);
        bundle.putString("sender", sender);
        bundle.putString("registNo", strRegistNo);
        bundle.putString("licenseNo", strLicenseNo);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void showVideoNotification(Context context, String msg) {
        Log.e("222222222222222", msg);

        try {
            JSONObject jsonObject = new JSONObject(msg);
            JSONObject payload = jsonObject.optJSONObject("payload");
            String title = jsonObject.getString("title");
            String content = jsonObject.getString("content");


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
