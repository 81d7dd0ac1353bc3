package org.webrtc;

/** Stand-in for the org.webrtc class of the same name (stream-webrtc-android runs on Android only): a camera capturer. */
public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    interface CameraEventsHandler {
    }

    void switchCamera(CameraSwitchHandler handler);
}
