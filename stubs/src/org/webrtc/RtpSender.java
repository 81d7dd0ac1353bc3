package org.webrtc;

/** Stand-in for the org.webrtc class of the same name (stream-webrtc-android runs on Android only): the sender of a local track. */
public class RtpSender {
}
