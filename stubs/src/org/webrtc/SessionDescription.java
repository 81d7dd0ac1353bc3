package org.webrtc;

import java.util.Locale;

/** Stand-in for the org.webrtc class of the same name (stream-webrtc-android runs on Android only): an offer or answer as SDP text. */
public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
