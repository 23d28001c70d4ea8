package com.netease.nim.avchatkit.event;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;

/**
 * Replacement for NetEase's AV chat kit: answers the called account's takePictures as AVChatModule
 * answers flashLight, {"type":"takePictures","data":{"taskId":…,"success":…,"url":…}}.
 */
public class TakePicturesHandler {
    public static void emitSuccess(String url) {
        emit(true, url);
    }

    public static void emitFailed() {
        emit(false, null);
    }

    private static void emit(boolean success, String url) {
        VideoDomain call = VideoHolder.getVideoDomain();
        if (call == null) return;
        JSONObject data = new JSONObject();
        data.put("taskId", call.getTaskId());
        data.put("success", success);
        data.put("url", url);
        JSONObject json = new JSONObject();
        json.put("type", "takePictures");
        json.put("data", data);
        CustomNotification notification = new CustomNotification();
        notification.setSessionId(call.getAccount());
        notification.setSessionType(SessionTypeEnum.P2P);
        notification.setContent(json.toString());
        NIMClient.getService(MsgService.class).sendCustomNotification(notification);
    }
}
