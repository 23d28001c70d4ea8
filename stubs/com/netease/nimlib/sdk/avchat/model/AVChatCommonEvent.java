package com.netease.nimlib.sdk.avchat.model;

/** Stand-in for NetEase's AV chat SDK: a call event such as the other side hanging up. */
public class AVChatCommonEvent {
}
