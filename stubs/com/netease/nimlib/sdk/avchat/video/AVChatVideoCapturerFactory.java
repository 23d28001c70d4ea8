package com.netease.nimlib.sdk.avchat.video;

/** Stand-in for NetEase's AV chat SDK: makes the camera capturer. */
public class AVChatVideoCapturerFactory {
    public static AVChatCameraCapturer createCameraCapturer(boolean front) {
        return new AVChatCameraCapturer(front);
    }
}
