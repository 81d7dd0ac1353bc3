package org.webrtc;

/** Stand-in for the org.webrtc class of the same name (stream-webrtc-android runs on Android only): a codec factory. */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean enableIntelVp8, boolean enableH264HighProfile) {
    }
}
