package org.webrtc;

/** Stand-in for the org.webrtc class of the same name (stream-webrtc-android runs on Android only): a media source. */
public class MediaSource {
    /**
     * Frees nothing here.
     */
    public void dispose() {
    }
}
