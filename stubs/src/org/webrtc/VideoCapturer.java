package org.webrtc;

import android.content.Context;

/** Stand-in for the org.webrtc class of the same name (stream-webrtc-android runs on Android only): a frame producer. */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
