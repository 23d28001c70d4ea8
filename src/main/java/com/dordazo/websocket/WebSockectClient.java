/*
 * Subclass of WebSocket, built from an Android Context, whose message-response and send-error
 * callbacks do nothing.
 */
package com.dordazo.websocket;

import android.content.Context;

public class WebSockectClient extends WebSocket {
    public WebSockectClient(Context context) {
        super(context);
    }

    @Override
    public void onMessageResponse(Response response) {

    }

    @Override
    public void onSendMessageError(ErrorResponse errorResponse) {

    }


}
