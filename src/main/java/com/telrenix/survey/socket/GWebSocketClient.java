/*
 * Base WebSocket client bound to the RFC 6455 draft; its callbacks only log their own name.
 * GWebSocketContainer subclasses it anonymously to forward messages and to reconnect after
 * unexpected closes, reaching these methods through super.
 */
package com.telrenix.survey.socket;

import android.util.Log;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

public class GWebSocketClient extends WebSocketClient {
    public static final String TAG = "GWebSocketClient";

    public GWebSocketClient(URI serverUri) {
        super(serverUri, new Draft_6455());
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        Log.e(TAG, "onOpen()");
    }

    @Override
    public void onMessage(String message) {
        Log.e(TAG, "onMessage()");
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.e(TAG, "onClose()");
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "onError()");
    }
}
