package org.webrtc;

/** Stand-in for the org.webrtc class of the same name (stream-webrtc-android runs on Android only): the capture texture. */
public class SurfaceTextureHelper {
    /**
     * Starts no thread here, unlike the real helper, which runs its own named thread.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
