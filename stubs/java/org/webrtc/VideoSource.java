/* Stand-in for the WebRTC Android library (org.webrtc, libjingle), whose engine is native code that cannot run on this host. */
package org.webrtc;

/** The camera source: it runs its capturer until stopped, and again after restart. */
public class VideoSource extends MediaSource {
    final VideoCapturer capturer;
    final MediaConstraints constraints;

    VideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        this.capturer = capturer;
        this.constraints = constraints;
        setCapturing(true);
    }

    public void stop() {
        setCapturing(false);
    }

    public void restart() {
        setCapturing(true);
    }

    public void dispose() {
        setCapturing(false);
    }

    private void setCapturing(boolean on) {
        if (capturer != null) capturer.capturing = on;
        state = on ? State.LIVE : State.ENDED;
    }
}
