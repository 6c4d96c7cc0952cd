/*
 * Stand-in for WebRTC (org.webrtc), which needs native libraries and a camera: the members this
 * SDK calls, in plain Java.
 * A capturer on android.hardware.Camera: opens the named camera at the asked preview size.
 */
package org.webrtc;

import android.hardware.Camera;

public class VideoCapturerAndroid implements CameraVideoCapturer {

    private final CameraEventsHandler eventsHandler;
    private int cameraIndex;
    private Camera camera;

    private VideoCapturerAndroid(int cameraIndex, CameraEventsHandler eventsHandler) {
        this.cameraIndex = cameraIndex;
        this.eventsHandler = eventsHandler;
    }

    public static VideoCapturerAndroid create(String deviceName, CameraEventsHandler eventsHandler) {
        return new VideoCapturerAndroid(CameraEnumerationAndroid.cameraIndex(deviceName), eventsHandler);
    }

    /**
     * The framerate is ignored, and onFirstFrameAvailable fires once preview starts without any
     * frame being delivered.
     */
    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        eventsHandler.onCameraOpening("Camera " + cameraIndex);
        try {
            camera = Camera.open(cameraIndex);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(width, height);
            camera.setParameters(parameters);
            camera.startPreview();
            eventsHandler.onFirstFrameAvailable();
        } catch (RuntimeException e) {
            eventsHandler.onCameraError(String.valueOf(e.getMessage()));
        }
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            eventsHandler.onCameraClosed();
        }
    }

    /**
     * Capture stays stopped on the next camera, while WebRTC's capturer reopens it and goes on
     * capturing.
     */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        if (Camera.getNumberOfCameras() < 2) {
            switchEventsHandler.onCameraSwitchError("No camera to switch to");
            return;
        }
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        cameraIndex = (cameraIndex + 1) % Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, info);
        switchEventsHandler.onCameraSwitchDone(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
