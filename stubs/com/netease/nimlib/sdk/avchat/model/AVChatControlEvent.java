package com.netease.nimlib.sdk.avchat.model;

/** Stand-in for NetEase's AV chat SDK: a control command from the other side of a call. */
public class AVChatControlEvent {
}
