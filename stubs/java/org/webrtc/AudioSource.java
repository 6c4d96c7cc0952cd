/*
 * Stand-in for WebRTC (org.webrtc), which needs native libraries and a camera: the members this
 * SDK calls, in plain Java.
 * A local audio source.
 */
package org.webrtc;

/**
 * Only sets a flag here; WebRTC's dispose frees the native source.
 */
public class AudioSource {
    boolean disposed;

    public void dispose() {
        disposed = true;
    }
}
