/*
 * Stand-in for WebRTC (org.webrtc), which needs native libraries and a camera: the members this
 * SDK calls, in plain Java.
 * A video track: the renderers added to it are the ones that show it.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    final List<VideoRenderer> renderers = new ArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    /**
     * Does not dispose the renderer, which WebRTC's removeRenderer does.
     */
    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }
}
