/*
 * Stand-in for WebRTC (org.webrtc), which needs native libraries and a camera: the members this
 * SDK calls, in plain Java.
 * Capture formats of a camera.
 */
package org.webrtc;

public class CameraEnumerationAndroid {

    /**
     * Holds only the size; WebRTC's CaptureFormat also carries a framerate range.
     */
    public static class CaptureFormat {
        public final int width;
        public final int height;

        public CaptureFormat(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** The camera index of a device name "Camera N, Facing …". */
    static int cameraIndex(String deviceName) {
        return Integer.parseInt(deviceName.replaceAll("^Camera (\\d+).*$", "$1"));
    }
}
