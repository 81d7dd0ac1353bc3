package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for the org.webrtc class of the same name (stream-webrtc-android runs on Android only): a video track and the sinks it feeds. */
public class VideoTrack extends MediaStreamTrack {
    private final Set<VideoSink> sinks = new LinkedHashSet<>();

    VideoTrack(String id) {
        super(id, "video");
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }
}
