/*
 * Owns one WebSocketClient per service instance, created and connected in onCreate and closed in
 * onDestroy. Bound pages reach it through LocalBinder and the package-private sendText and
 * reconnect. The client's callbacks post their work to a main-looper Handler, so the dispatcher
 * sees every connection event on the main thread. Every event goes to the dispatcher together with
 * delivery. The queue of early texts is read and written by sendText and by the runnables that
 * onOpen and onError post.
 */
package com.dordazo.websocket;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.Config;
import com.zenterex.yipeitong.webrtcVideo.AppResponseDispatcher;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the connection to the signalling server (Config.URL_WEB_APP) for the pages bound to it.
 * Its events pass through the app's AppResponseDispatcher and reach the pages on the main thread.
 * Texts sent while the connection is being made wait for it; a text that cannot be sent comes
 * back as an ErrorResponse with code 1.
 */
public class WebSocketService extends Service {
    /**
     * Every event is handed to this dispatcher with delivery, and what reaches the pages is up to
     * it.
     */
    private final IResponseDispatcher dispatcher = new AppResponseDispatcher();
    /**
     * Package-private so that WebSocketServiceConnectManager can add and remove its page directly.
     */
    final ResponseDelivery delivery = new ResponseDelivery();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Texts sent while the client is still NOT_YET_CONNECTED. onOpen sends them and onError fails
     * them one by one.
     */
    private final List<String> pending = new ArrayList<>();
    private WebSocketClient client;

    public class LocalBinder extends android.os.Binder {
        public WebSocketService getService() {
            return WebSocketService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        client = new WebSocketClient(URI.create(Config.URL_WEB_APP)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The loop works on a copy, so it never iterates a list that sendText
                        // might append to while it runs.
                        List<String> texts = new ArrayList<>(pending);
                        pending.clear();
                        for (String text : texts) sendText(text);
                        // Queued texts go out before the pages hear onConnected, so they precede
                        // any text a page sends in reaction to it.
                        dispatcher.onConnected(delivery);
                    }
                });
            }

            @Override
            public void onMessage(String text) {
                // The Response is built on the socket thread, and only the dispatch is posted to
                // the main thread.
                final Response response = new Response();
                response.setResponseText(text);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatcher.onMessageResponse(response, delivery);
                    }
                });
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // a connection that was never made is reported by onError
                if (code == CloseFrame.NEVER_CONNECTED) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatcher.onDisconnected(delivery);
                    }
                });
            }

            @Override
            public void onError(final Exception ex) {
                // Only an error raised while still NOT_YET_CONNECTED counts as a connect error.
                // Errors on a connection that has opened are not reported from here.
                if (getReadyState() != ReadyState.NOT_YET_CONNECTED) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each queued text becomes its own code-1 ErrorResponse with the connect
                        // exception as cause, before the pages get onConnectError.
                        for (String text : pending) sendFailed(text, ex);
                        pending.clear();
                        dispatcher.onConnectError(ex, delivery);
                    }
                });
            }
        };
        client.connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /**
     * Three cases: while the connection is being made the text is queued; once it is open the text
     * is sent; when it is closing or closed, client.send throws WebsocketNotConnectedException and
     * the text comes back as a code-1 error.
     */
    void sendText(String text) {
        if (client.getReadyState() == ReadyState.NOT_YET_CONNECTED) {
            pending.add(text);
            return;
        }
        try {
            client.send(text);
        } catch (WebsocketNotConnectedException e) {
            sendFailed(text, e);
        }
    }

    /**
     * Runs on the caller's thread when reached from sendText, and on the main thread when reached
     * from the onError runnable.
     */
    private void sendFailed(String text, Throwable cause) {
        ErrorResponse error = new ErrorResponse();
        error.setErrorCode(1);
        error.setRequestText(text);
        error.setCause(cause);
        dispatcher.onSendMessageError(error, delivery);
    }

    void reconnect() {
        client.reconnect();
    }

    @Override
    public void onDestroy() {
        // The client is closed before the service goes, and its onClose still posts onDisconnected
        // through the handler.
        client.close();
        super.onDestroy();
    }
}
