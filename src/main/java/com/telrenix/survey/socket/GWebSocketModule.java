/*
 * JavaScript-facing controls for GWebSocketContainer. initAddress enables connecting, stores the
 * endpoint and token, closes any existing client with the deliberate code, and opens a new one.
 * logout and close disable connecting, so no further reconnect happens.
 */
package com.telrenix.survey.socket;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nonnull;

public class GWebSocketModule extends ReactContextBaseJavaModule {
    public static final String NAME = "GWebSocketModule";
    public static final String TAG = "GWebSocketModule";

    private ReactContext context;

    public GWebSocketModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    /**
     * 初始化地址
     */
    @ReactMethod
    public void initAddress(String address, String token) {
        // Must be set before initSocketClient, which returns at once while canConnect is false.
        GWebSocketContainer.canConnect = true;
        GWebSocketContainer.address = address;
        GWebSocketContainer.token = token;

        GWebSocketContainer.setReactContext(context);
        // Code 4000 keeps the old client's onClose from reconnecting it. Calling initAddress again
        // therefore swaps connections instead of leaving two alive.
        GWebSocketContainer.close(4000, "正常断开");
        GWebSocketContainer.initSocketClient();
    }

    /**
     * 登出
     */
    @ReactMethod
    public void logout() {
        // Only blocks future connects and reconnects; the current connection stays open until it
        // is closed.
        GWebSocketContainer.canConnect = false;
    }

    /**
     * 关闭
     */
    @ReactMethod
    public void close(int code, String reason) {
        // Connecting is blocked first, so the client's onClose does not reconnect whatever the code.
        GWebSocketContainer.canConnect = false;
        GWebSocketContainer.close(code, reason);
    }

    @Nonnull
    @Override
    public String getName() {
        return NAME;
    }
}
