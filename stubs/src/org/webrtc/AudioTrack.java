package org.webrtc;

/** Stand-in for the org.webrtc class of the same name (stream-webrtc-android runs on Android only): an audio track. */
public class AudioTrack extends MediaStreamTrack {
    /**
     * Needs no native track.
     */
    AudioTrack(String id) {
        super(id, "audio");
    }
}
