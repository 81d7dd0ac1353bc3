package org.webrtc;

/** Stand-in for the org.webrtc class of the same name (stream-webrtc-android runs on Android only): a GL context that renders nothing. */
public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        Context context = new Context() {
        };
        return new EglBase() {
            public Context getEglBaseContext() {
                return context;
            }

            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
