/*
 * Stand-in for WebRTC (org.webrtc), which needs native libraries and a camera: the members this
 * SDK calls, in plain Java.
 * A local video source fed by a capturer.
 */
package org.webrtc;

public class VideoSource {
    final VideoCapturer capturer;
    boolean disposed;

    VideoSource(VideoCapturer capturer) {
        this.capturer = capturer;
    }

    public void dispose() {
        disposed = true;
    }
}
