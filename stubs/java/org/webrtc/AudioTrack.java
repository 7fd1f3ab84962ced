/* Stand-in for the WebRTC Android library (org.webrtc, libjingle), whose engine is native code that cannot run on this host. */
package org.webrtc;

/** An audio track. */
public class AudioTrack extends MediaStreamTrack {
    public AudioTrack(String id) {
        super(id, "audio");
    }
}
