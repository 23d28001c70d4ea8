package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.CustomNotification;

import java.util.List;

/** Stand-in for NetEase's IM SDK: delivers a custom notification to the addressed account's observers. */
public class MsgService {
    public void sendCustomNotification(CustomNotification notification) {
        List<Observer<CustomNotification>> list = MsgServiceObserve.observers.get(notification.getSessionId());
        if (list == null) return;
        for (Observer<CustomNotification> observer : list) observer.onEvent(notification);
    }
}
