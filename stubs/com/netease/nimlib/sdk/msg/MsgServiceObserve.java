package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.msg.model.CustomNotification;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for NetEase's IM SDK: the observers of custom notifications, kept by the account they
 * receive for. A test plays another account (the remote side) by observing for it with
 * {@link #observe}.
 */
public class MsgServiceObserve {
    static final Map<String, List<Observer<CustomNotification>>> observers = new ConcurrentHashMap<>();

    /** Observes the notifications to the account this client logged in as. */
    public void observeCustomNotification(Observer<CustomNotification> observer, boolean register) {
        observe(NIMClient.getService(AuthService.class).getAccount(), observer, register);
    }

    public static void observe(String account, Observer<CustomNotification> observer, boolean register) {
        if (account == null) return;
        List<Observer<CustomNotification>> list = observers.computeIfAbsent(account, a -> new CopyOnWriteArrayList<>());
        if (register) list.add(observer);
        else list.remove(observer);
    }
}
