/*
 * Stand-in for WebRTC (org.webrtc), which needs native libraries and a camera: the members this
 * SDK calls, in plain Java.
 * An RTP receiver (only its type is used).
 */
package org.webrtc;

public class RtpReceiver {
}
