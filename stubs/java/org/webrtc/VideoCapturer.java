/* Stand-in for the WebRTC Android library (org.webrtc, libjingle), whose engine is native code that cannot run on this host. */
package org.webrtc;

/** A frame source for a VideoSource; capturing is on while its source runs. */
public class VideoCapturer {
    boolean capturing;
}
