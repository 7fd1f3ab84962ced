/* Stand-in for the WebRTC Android library (org.webrtc, libjingle), whose engine is native code that cannot run on this host. */
package org.webrtc;

/** The microphone source; it carries the constraints it was made with. */
public class AudioSource extends MediaSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }
}
