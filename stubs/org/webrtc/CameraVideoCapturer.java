package org.webrtc;

/**
 * Stand-in for the WebRTC media engine (native code that cannot run here): a capturer on one of
 * the device's cameras that can switch to the other.
 */
public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
