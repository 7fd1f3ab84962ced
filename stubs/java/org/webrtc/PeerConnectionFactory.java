/* Stand-in for the WebRTC Android library (org.webrtc, libjingle), whose engine is native code that cannot run on this host. */
package org.webrtc;

import android.content.Context;
import android.opengl.EGLContext;

import java.util.LinkedList;
import java.util.List;

/** Makes peer connections, streams, sources and tracks. */
public class PeerConnectionFactory {
    private final List<PeerConnection> connections = new LinkedList<>();

    /** Nothing to set up on this host (no audio device, codecs or GL); always succeeds. */
    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
                                                   boolean initializeVideo, boolean videoHwAcceleration,
                                                   EGLContext renderEGLContext) {
        return true;
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        PeerConnection pc = new PeerConnection(iceServers, constraints, observer);
        connections.add(pc);
        return pc;
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        return new VideoSource(capturer, constraints);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    /** Closes every connection this factory made. */
    public void dispose() {
        for (PeerConnection pc : connections) pc.close();
        connections.clear();
    }
}
