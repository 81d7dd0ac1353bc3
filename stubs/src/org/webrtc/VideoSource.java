package org.webrtc;

/** Stand-in for the org.webrtc class of the same name (stream-webrtc-android runs on Android only): a camera source. */
public class VideoSource extends MediaSource {
    /**
     * Passes frames nowhere; the real observer feeds them into the source.
     */
    private final CapturerObserver observer = new CapturerObserver() {
    };

    public CapturerObserver getCapturerObserver() {
        return observer;
    }
}
