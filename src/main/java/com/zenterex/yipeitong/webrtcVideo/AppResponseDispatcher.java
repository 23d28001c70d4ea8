/*
 * Passes websocket connect, connect-error, disconnect and message events straight on to a
 * ResponseDelivery. The one exception is a fastjson JSONException thrown while a message is being
 * delivered. That exception is wrapped in an ErrorResponse with code 11 and goes through
 * onSendMessageError. onSendMessageError sets a description for each known error code and then
 * always passes the error on to the delivery.
 */
package com.zenterex.yipeitong.webrtcVideo;

import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.dordazo.websocket.ErrorResponse;
import com.dordazo.websocket.IResponseDispatcher;
import com.dordazo.websocket.Response;
import com.dordazo.websocket.ResponseDelivery;

/**
 * 自定义ResponseDispatcher
 * 自定义状态码的回调
 */

public class AppResponseDispatcher implements IResponseDispatcher {
    private static final String LOGTAG = "AppResponseDispatcher";

    @Override
    public void onConnected(ResponseDelivery responseDelivery) {
        responseDelivery.onConnected();
    }

    @Override
    public void onConnectError(Throwable cause, ResponseDelivery responseDelivery) {
        responseDelivery.onConnectError(cause);
    }

    @Override
    public void onDisconnected(ResponseDelivery responseDelivery) {
        responseDelivery.onDisconnected();
    }

    @Override
    public void onMessageResponse(Response response, ResponseDelivery responseDelivery) {
        try {//将fastJSON解析的异常归类为自定义异常 综合处理
            responseDelivery.onMessageResponse(response);
        } catch (JSONException e) {
            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.setResponseText(response.getResponseText());
            // Code 11 is the case in onSendMessageError that labels the error as a data-format
            // fault and logs its cause. The raw response text is copied in so it travels with the
            // error.
            errorResponse.setErrorCode(11);
            errorResponse.setCause(e);
            onSendMessageError(errorResponse, responseDelivery);
        }
    }

    @Override
    public void onSendMessageError(ErrorResponse errorResponse, ResponseDelivery responseDelivery) {
        // Codes 1, 2 and 3 all get the network-error text. Code -1 and any unlisted code keep
        // whatever description they already had, and the error is still delivered after the
        // switch.
        switch (errorResponse.getErrorCode()) {
            case -1:
                break;
            case 1://Socket错误时的处理
                errorResponse.setDescription("网络错误");
                break;
            case 2://消息回调的异常处理
                errorResponse.setDescription("网络错误");
                break;
            case 3://SenderThread插入消息失败
                errorResponse.setDescription("网络错误");
                break;
            case 11://消息内容解析异常
                errorResponse.setDescription("数据格式异常");
                Log.e(LOGTAG, "数据格式异常", errorResponse.getCause());
                break;
        }
        responseDelivery.onSendMessageError(errorResponse);
    }
}
