package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/** Stand-in for NetEase's IM SDK: an app-defined notification, addressed to the session's account. */
public class CustomNotification {
    private String sessionId;
    /**
     * Only set here; this stub has no getter for it, unlike the NetEase IM SDK, whose
     * CustomNotification offers getSessionType.
     */
    private SessionTypeEnum sessionType;
    private String content;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionType(SessionTypeEnum sessionType) {
        this.sessionType = sessionType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
