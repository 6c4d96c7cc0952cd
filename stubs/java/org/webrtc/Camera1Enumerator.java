/*
 * Stand-in for WebRTC (org.webrtc), which needs native libraries and a camera: the members this
 * SDK calls, in plain Java.
 * Reads a camera's preview sizes through android.hardware.Camera.
 */
package org.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class Camera1Enumerator {

    /**
     * A RuntimeException from Camera.open propagates here, while WebRTC's enumerator catches it
     * and returns an empty list.
     */
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        Camera camera = Camera.open(CameraEnumerationAndroid.cameraIndex(deviceName));
        try {
            for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
                formats.add(new CameraEnumerationAndroid.CaptureFormat(size.width, size.height));
            }
        } finally {
            camera.release();
        }
        return formats;
    }
}
