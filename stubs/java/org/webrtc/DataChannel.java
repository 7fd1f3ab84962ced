/* Stand-in for the WebRTC Android library (org.webrtc, libjingle), whose engine is native code that cannot run on this host. */
package org.webrtc;

/** A data channel opened by the remote side; this stand-in never opens one. */
public class DataChannel {
    private final String label;

    public DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
