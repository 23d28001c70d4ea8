package com.netease.nim.avchatkit;

import android.content.Context;
import android.content.Intent;

import com.netease.nim.avchatkit.event.SnapshotCallback;
import com.netease.nim.avchatkit.event.VideoHolder;

/**
 * Replacement for NetEase's AV chat kit (a demo module with the project's own members), written
 * from its callers: a call opens the call screen, AVChatActivity; a snapshot of the call goes to
 * the SnapshotCallback. The call carries no media here.
 */
public class AVChatKit {
    private static Context context;
    private static String account;
    private static SnapshotCallback snapshotCallback;

    /** The application context of the last call. */
    public static Context getContext() {
        return context;
    }

    public static String getAccount() {
        return account;
    }

    public static void setAccount(String account) {
        AVChatKit.account = account;
    }

    public static void setSnapshotCallback(SnapshotCallback snapshotCallback) {
        AVChatKit.snapshotCallback = snapshotCallback;
    }

    /** Opens the call screen for a call to account. */
    public static void outgoingCall(Context context, String account, String bizType, int callType, int source, String extra) {
        AVChatKit.context = context.getApplicationContext();
        context.startActivity(new Intent(context, AVChatActivity.class).putExtra("account", account)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Saves the call's current frame to a file and hands its path to the snapshot callback; false
     * when no call screen is up or no camera is set up. Only the local camera is captured here.
     */
    public static boolean takeSnapshot(String account) {
        AVChatController controller = VideoHolder.getAvChatController();
        String file = controller == null ? null : controller.snapshot(account);
        if (file == null) return false;
        if (snapshotCallback != null) snapshotCallback.doUpload(file);
        return true;
    }

    /** The kit's settings screen: this replacement has no settings to show. */
    public static void startAVChatSettings(Context context) {
    }
}
