/*
 * Ties one page to WebSocketService through a local bind. onCreate binds with BIND_AUTO_CREATE,
 * onServiceConnected registers the page with the service's delivery and flushes the texts queued
 * meanwhile, and onDestroy undoes both. Call onCreate first and onDestroy once, when the page
 * goes.
 */
package com.dordazo.websocket;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a page to the WebSocketService. Texts the page sends before the service is bound are
 * handed on once it is.
 */
public class WebSocketServiceConnectManager {
    private final Context context;
    private final IWebSocketPage page;
    /**
     * Texts sent while service is null, held until the bind completes.
     */
    private final List<String> pending = new ArrayList<>();
    private WebSocketService service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because WebSocketService.onBind always returns a LocalBinder.
            service = ((WebSocketService.LocalBinder) binder).getService();
            service.delivery.add(page);
            // The page hears of the bind before its queued texts are handed on.
            page.onServiceBindSuccess();
            for (String text : pending) service.sendText(text);
            pending.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With service null, sendText queues again until the next onServiceConnected.
            service = null;
        }
    };

    public WebSocketServiceConnectManager(Context context, IWebSocketPage page) {
        this.context = context;
        this.page = page;
    }

    public void onCreate() {
        // bound records whether bindService succeeded, so onDestroy unbinds only in that case.
        bound = context.bindService(new Intent(context, WebSocketService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void sendText(String text) {
        if (service == null) {
            pending.add(text);
        } else {
            service.sendText(text);
        }
    }

    public void reconnect() {
        if (service != null) service.reconnect();
    }

    public void onDestroy() {
        // The page is removed from delivery before unbinding, so no further event reaches it.
        if (service != null) service.delivery.remove(page);
        service = null;
        if (bound) context.unbindService(connection);
        bound = false;
    }
}
