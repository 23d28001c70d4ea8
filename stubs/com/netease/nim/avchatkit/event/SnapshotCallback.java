package com.netease.nim.avchatkit.event;

/** Replacement for NetEase's AV chat kit: receives the file of each snapshot the kit takes. */
public interface SnapshotCallback {
    void doUpload(String file);
}
