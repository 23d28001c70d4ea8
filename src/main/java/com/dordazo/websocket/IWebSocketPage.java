package com.dordazo.websocket;

/**
 * A page that talks over the service-bound WebSocket: it sends through its connect manager and
 * receives the connection's events, on the main thread.
 */
public interface IWebSocketPage {
    void sendText(String text);

    void reconnect();

    void onServiceBindSuccess();

    void onConnected();

    void onConnectError(Throwable error);

    void onDisconnected();

    void onMessageResponse(Response response);

    void onSendMessageError(ErrorResponse error);
}
