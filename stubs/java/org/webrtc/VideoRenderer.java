/* Stand-in for the WebRTC Android library (org.webrtc, libjingle), whose engine is native code that cannot run on this host. */
package org.webrtc;

/** Sends a track's frames to its callbacks (a rectangle of VideoRendererGui). */
public class VideoRenderer {
    /** Where frames are drawn; no frames are made on this host. */
    public interface Callbacks {
    }

    public final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
