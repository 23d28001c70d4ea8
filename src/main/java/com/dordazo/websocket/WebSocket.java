package com.dordazo.websocket;

import android.content.Context;

/**
 * A page on the service-bound connection: made on a context, it binds at once. Subclasses handle
 * what arrives and what fails to send.
 */
public abstract class WebSocket implements IWebSocketPage {
    private final WebSocketServiceConnectManager mConnectManager;

    public WebSocket(Context context) {
        mConnectManager = new WebSocketServiceConnectManager(context, this);
        mConnectManager.onCreate();
    }

    @Override
    public void sendText(String text) {
        mConnectManager.sendText(text);
    }

    @Override
    public void reconnect() {
        mConnectManager.reconnect();
    }

    public void onDestroy() {
        mConnectManager.onDestroy();
    }

    @Override
    public void onServiceBindSuccess() {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onConnectError(Throwable error) {
    }

    @Override
    public void onDisconnected() {
    }
}
