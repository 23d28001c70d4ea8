package com.netease.nim.avchatkit;

/**
 * Replacement for NetEase's AV chat kit: posted on the default EventBus as the call screen changes
 * state, "calling" and then "hangup".
 */
public class MessageEvent {
    public final String message;

    public MessageEvent(String message) {
        this.message = message;
    }
}
