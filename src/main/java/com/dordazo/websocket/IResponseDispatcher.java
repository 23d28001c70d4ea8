package com.dordazo.websocket;

/**
 * Sits between the connection and the pages: each event passes through it and it hands it on,
 * changed or not, to the ResponseDelivery.
 */
public interface IResponseDispatcher {
    void onConnected(ResponseDelivery responseDelivery);

    void onConnectError(Throwable cause, ResponseDelivery responseDelivery);

    void onDisconnected(ResponseDelivery responseDelivery);

    void onMessageResponse(Response response, ResponseDelivery responseDelivery);

    void onSendMessageError(ErrorResponse errorResponse, ResponseDelivery responseDelivery);
}
