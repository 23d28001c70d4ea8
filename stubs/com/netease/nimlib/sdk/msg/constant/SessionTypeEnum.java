package com.netease.nimlib.sdk.msg.constant;

/** Stand-in for NetEase's IM SDK: whom a message is addressed to; P2P is one account. */
public enum SessionTypeEnum {
    P2P
}
