package com.netease.nimlib.sdk;

/** Stand-in for NetEase's IM SDK: receives the events an observer was registered for. */
public interface Observer<T> {
    void onEvent(T event);
}
