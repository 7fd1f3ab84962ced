/* Stand-in for the WebRTC Android library (org.webrtc, libjingle), whose engine is native code that cannot run on this host. */
package org.webrtc;

/** A media source and its state. */
public class MediaSource {
    public enum State { INITIALIZING, LIVE, ENDED, MUTED }

    State state = State.LIVE;

    public State state() {
        return state;
    }
}
