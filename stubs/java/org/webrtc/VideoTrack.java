/* Stand-in for the WebRTC Android library (org.webrtc, libjingle), whose engine is native code that cannot run on this host. */
package org.webrtc;

import java.util.LinkedList;

/** A video track; it keeps the renderers its frames go to (no frames are made on this host). */
public class VideoTrack extends MediaStreamTrack {
    public final LinkedList<VideoRenderer> renderers = new LinkedList<>();

    public VideoTrack(String id) {
        super(id, "video");
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }
}
