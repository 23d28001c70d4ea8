package com.netease.nimlib.sdk;

/** Stand-in for NetEase's IM SDK: a request that answers the callback it is given. */
public interface InvocationFuture<T> {
    void setCallback(RequestCallback<T> callback);
}
