package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.video.AVChatCameraCapturer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for NetEase's AV chat SDK (media engine and call signalling that cannot be had here):
 * keeps the video capturer and the call observers. There is no other side here, so no hang-up
 * arrives; a test plays the other side's control commands with {@link #control}.
 */
public class AVChatManager {
    private static final AVChatManager instance = new AVChatManager();
    private final List<Observer<AVChatControlEvent>> controlObservers = new CopyOnWriteArrayList<>();
    private AVChatCameraCapturer capturer;

    public static AVChatManager getInstance() {
        return instance;
    }

    public void setupVideoCapturer(AVChatCameraCapturer capturer) {
        this.capturer = capturer;
    }

    /** The capturer set up, or null. */
    public AVChatCameraCapturer getVideoCapturer() {
        return capturer;
    }

    public void observeHangUpNotification(Observer<AVChatCommonEvent> observer, boolean register) {
    }

    public void observeControlNotification(Observer<AVChatControlEvent> observer, boolean register) {
        if (register) controlObservers.add(observer);
        else controlObservers.remove(observer);
    }

    /** The other side's control command arriving. */
    public void control(AVChatControlEvent event) {
        for (Observer<AVChatControlEvent> observer : controlObservers) observer.onEvent(event);
    }
}
