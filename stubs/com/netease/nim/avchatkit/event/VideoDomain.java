package com.netease.nim.avchatkit.event;

/** Replacement for NetEase's AV chat kit: a call, with the account called and its task and case. */
public class VideoDomain {
    private final String account;
    private final Long taskId;
    private final Long caseId;

    public VideoDomain(String account, Long taskId, Long caseId) {
        this.account = account;
        this.taskId = taskId;
        this.caseId = caseId;
    }

    public String getAccount() {
        return account;
    }

    public Long getTaskId() {
        return taskId;
    }

    public Long getCaseId() {
        return caseId;
    }
}
