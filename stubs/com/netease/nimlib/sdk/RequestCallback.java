package com.netease.nimlib.sdk;

/** Stand-in for NetEase's IM SDK: the outcome of a request. */
public interface RequestCallback<T> {
    void onSuccess(T param);

    void onFailed(int code);

    void onException(Throwable exception);
}
