/* Stand-in for the WebRTC Android library (org.webrtc, libjingle), whose engine is native code that cannot run on this host. */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/**
 * A peer connection without media transport. Offers and answers are SDP texts built from the
 * local streams' tracks, and every result is reported at once, on the calling thread. When both
 * descriptions are set it gathers one local candidate, connects, and reports the remote stream
 * named in the remote description.
 */
public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    /** Connection events. */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    /** A STUN or TURN server address. */
    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }

        @Override
        public String toString() {
            return uri;
        }
    }

    private final Observer observer;
    private final LinkedList<MediaStream> localStreams = new LinkedList<>();
    /** Candidates the remote side sent. */
    final LinkedList<IceCandidate> remoteCandidates = new LinkedList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean connected;
    private boolean closed;

    PeerConnection(List<IceServer> iceServers, MediaConstraints constraints, Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        if (!localStreams.contains(stream)) localStreams.add(stream);
        return true;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, localSdp()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, localSdp()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        connectIfReady();
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteCandidates.add(candidate);
    }

    /** Ends the connection quietly: the observer hears nothing more. */
    public void close() {
        closed = true;
    }

    public void dispose() {
        close();
        localStreams.clear();
    }

    /** SDP text with one audio and one video section per local track, each naming its stream. */
    private String localSdp() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this)
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=msid-semantic: WMS");
        for (MediaStream ms : localStreams) sdp.append(' ').append(ms.label());
        sdp.append("\r\n");
        for (MediaStream ms : localStreams) {
            for (AudioTrack t : ms.audioTracks) section(sdp, ms, t, "111 opus/48000/2");
            for (VideoTrack t : ms.videoTracks) section(sdp, ms, t, "100 VP8/90000");
        }
        return sdp.toString();
    }

    private static void section(StringBuilder sdp, MediaStream ms, MediaStreamTrack t, String codec) {
        sdp.append("m=").append(t.kind()).append(" 9 UDP/TLS/RTP/SAVPF ").append(codec, 0, 3)
                .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(t.kind())
                .append("\r\na=sendrecv\r\na=rtpmap:").append(codec)
                .append("\r\na=msid:").append(ms.label()).append(' ').append(t.id()).append("\r\n");
    }

    /** Once both descriptions are set: one local candidate, ICE connected, then the remote stream. */
    private void connectIfReady() {
        if (connected || closed || localDescription == null || remoteDescription == null) return;
        connected = true;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        String mid = value(localDescription.description, "a=mid:", "audio");
        observer.onIceCandidate(new IceCandidate(mid, 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host generation 0"));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onAddStream(remoteStream(remoteDescription.description));
    }

    /**
     * The stream the remote description announces, with its tracks from the "a=msid:" lines. It
     * always holds a video track, as the remote camera is shown.
     */
    private static MediaStream remoteStream(String sdp) {
        String label = value(sdp, "a=msid-semantic: WMS ", "remote").split(" ")[0];
        MediaStream stream = new MediaStream(label);
        String kind = "";
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) kind = line.substring(2).split(" ")[0];
            String[] msid = line.startsWith("a=msid:") ? line.substring(7).trim().split(" ") : null;
            if (msid == null || msid.length < 2 || !msid[0].equals(label)) continue;
            if (kind.equals("video")) stream.addTrack(new VideoTrack(msid[1]));
            else if (kind.equals("audio")) stream.addTrack(new AudioTrack(msid[1]));
        }
        if (stream.videoTracks.isEmpty()) stream.addTrack(new VideoTrack(label + "v0"));
        return stream;
    }

    /** The rest of the first line that starts with the prefix, or the fallback. */
    private static String value(String sdp, String prefix, String fallback) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith(prefix) && line.length() > prefix.length()) return line.substring(prefix.length()).trim();
        }
        return fallback;
    }
}
