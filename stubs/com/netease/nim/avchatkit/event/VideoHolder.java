package com.netease.nim.avchatkit.event;

import com.netease.nim.avchatkit.AVChatController;

/**
 * Replacement for NetEase's AV chat kit: the last call placed, and the call screen's controller
 * while that screen is up.
 */
public class VideoHolder {
    private static volatile VideoDomain videoDomain;
    private static volatile AVChatController avChatController;

    public static VideoDomain getVideoDomain() {
        return videoDomain;
    }

    public static void setVideoDomain(VideoDomain videoDomain) {
        VideoHolder.videoDomain = videoDomain;
    }

    public static AVChatController getAvChatController() {
        return avChatController;
    }

    public static void setAvChatController(AVChatController avChatController) {
        VideoHolder.avChatController = avChatController;
    }
}
