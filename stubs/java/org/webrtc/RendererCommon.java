/*
 * Stand-in for WebRTC (org.webrtc), which needs native libraries and a camera: the members this
 * SDK calls, in plain Java.
 * Scaling types of a renderer.
 */
package org.webrtc;

public class RendererCommon {
    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }
}
