/*
 * Wraps one android.hardware.Camera in a process-wide singleton that records, when first built,
 * whether front and back cameras exist. Callers open a camera by id, then call configure with
 * StreamParams to set focus, preview size and FPS range and to write the preview size and crop
 * ratio back into params. startPreview then draws onto a SurfaceTexture until release. The camera,
 * its id, the chosen preview size and the previewing flag are shared between these calls, so
 * configure needs an open camera and startPreview reuses the size configure picked.
 */
package com.bokecc.sdk.mobile.push.tools;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;

import com.bokecc.sdk.mobile.push.config.StreamParams;

import java.util.List;

/**
 * @Description camera1
 */
public class CameraHelper {

    private static final String TAG = CameraHelper.class.getSimpleName();

    private static CameraHelper instance = null;

    private boolean hasFrontCamera = false;
    private boolean hasBackCamera = false;

    private Camera camera;
    private int cameraId;
    /**
     * True between a successful startPreview and the next stopPreview2; release and startPreview
     * use it to decide whether the preview must be stopped first.
     */
    private boolean previewing = false;

    private SurfaceTexture surfaceTexture;

    private Camera.Size previewSize;

    private CameraHelper() {
       detectCameras();
    }

    public static CameraHelper getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (CameraHelper.class) {
                if (instance == null) {
                    instance = new CameraHelper();
                }
            }
        }
        return instance;
    }

    public boolean openCamera2(int cameraId) {
        try {
            // An already open camera is kept and reported as success even if a different id is
            // passed, so switching cameras needs release first.
            if (camera != null){
                return true;
            }
            camera = Camera.open(cameraId);
            this.cameraId = cameraId;

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void release() {
        if (camera != null) {
            // The frame listener is detached first, then any running preview is stopped, and only
            // then is the camera released and the field cleared so a later open can succeed.
            if (surfaceTexture != null) {
                surfaceTexture.setOnFrameAvailableListener(null);
            }
            if (previewing) {
                stopPreview2();
            }
            camera.release();
            camera = null;
        }
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * 选择合适的摄像头预览分辨率 宽度即可
     *
     * @param sizes        所有支持的分辨率参数
     * @param width      目标宽度
     * @param height     目标高度
     * @return 合适的分辨率，没有则为null
     */
    private Camera.Size chooseSize(List<Camera.Size> sizes, int width, int height) {
        // Keeps sizes at least as tall as the target whose width/height ratio is within 0.12 of
        // the target's, then picks the closest height. For 1280x720 (ratio 1.78), 640x480 is too
        // short and 960x720 misses the ratio by 0.44. 1280x720 then beats 1920x1080 with a height
        // difference of 0 against 360.
        final double RATIO_TOLERANCE = 0.12;
        double targetRatio = width * 1.0 / height;
        if (sizes == null || sizes.isEmpty()) return null;

        Camera.Size optimalSize = null;
        double minDiffHeight = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            if (size.height < height) continue;
            LogUtil.i(TAG, size.width + "-" + size.height);
            if (Math.abs(size.width * 1.0 / size.height - targetRatio) > RATIO_TOLERANCE)
                continue;
            if (Math.abs(size.height - height) < minDiffHeight) {
                optimalSize = size;
                minDiffHeight = Math.abs(size.height - height);
            }
        }
        return optimalSize;
    }

    /**
     * 选择合适的摄像头FPS
     *
     * @param frameRate          期望的帧数
     * @param parameters      支持的FPS范围
     * @return 合适的FPS范围，没有则为null
     */
    private int[] chooseFpsRange(int frameRate, List<int[]> parameters) {
        if (parameters == null || parameters.size() == 0) return null;
        int kHz = frameRate * 1000;
        // The first listed range is the fallback, kept when no range contains the target; among
        // ranges that contain it, the smallest summed distance of both ends wins. For 20 fps
        // (20000) with [15000,15000], [15000,30000] and [20000,20000], the start score is 10000,
        // the second scores 15000 and loses, and the third scores 0 and is returned.
        int[] targetRange = parameters.get(0);
        int diffSum = Math.abs(targetRange[0] - kHz) + Math.abs(targetRange[1] - kHz);
        for (int[] range : parameters) {
            if (range[0] > kHz || range[1] < kHz) continue;
            int curDiffSum = Math.abs(range[0] - kHz) + Math.abs(range[1] - kHz);
            if (curDiffSum < diffSum) {
                diffSum = curDiffSum;
                targetRange = range;
            }
        }
        return targetRange;
    }

    public boolean configure(StreamParams params) {
        if (camera == null) throw new NullPointerException("Camera is null,call openCamera() init");

        Camera.Parameters cameraParameters = camera.getParameters();
        cameraParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

        //自动对焦
        List<String> supportedFocusModes = cameraParameters.getSupportedFocusModes();
        if (null != supportedFocusModes) {
            // Continuous picture focus is preferred, auto focus is the fallback, and the focus
            // mode is left unchanged when neither is listed.
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }

        //设置预览分辨率
        List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
        this.previewSize = chooseSize(sizes, params.previewWidth, params.previewHeight);
        // The range is picked for previewFrameRate and set as the camera lists it.
        int[] fpsRanges = chooseFpsRange(params.previewFrameRate, cameraParameters.getSupportedPreviewFpsRange());
        if (fpsRanges == null) {
            //设置FPS
            cameraParameters.setPreviewFpsRange(0, params.videoFrameRate * 1000);
        } else {
            //设置FPS
            cameraParameters.setPreviewFpsRange(fpsRanges[0], fpsRanges[1]);
        }

        //检查是否支持适合的分辨率
        float roundWidth;
        float roundHeight;
        if (previewSize == null) {
            // With no matching size the request is overwritten with 1280x720 and used directly, so
            // callers see the changed values in params.
            params.previewWidth = 1280;
            params.previewHeight = 720;
            LogUtil.i(TAG, "getSupportPreviewSize is null");
            cameraParameters.setPreviewSize(params.previewWidth, params.previewHeight);
            if (params.portrait) {
                roundWidth = params.previewHeight;
                roundHeight = params.previewWidth;
            } else {
                roundWidth = params.previewWidth;
                roundHeight = params.previewHeight;
            }
        } else {
            LogUtil.i(TAG, "preview size [ "+ previewSize.width + "-" + previewSize.height + " ]");
            cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
            if (params.portrait) {
                roundWidth = previewSize.height;
                roundHeight = previewSize.width;
            } else {
                roundWidth = previewSize.width;
                roundHeight = previewSize.height;
            }
        }
        //计算溢出的大小
        float w = params.videoWidth;
        float h = params.videoHeight;
        // Both aspects are height over width; a positive cropRatio is the share trimmed from each
        // of top and bottom, a negative one the share from each of left and right. A portrait
        // preview of 720x1280 (1.78) with a 480x640 stream (1.33) gives (1 - 0.75) / 2 = 0.125. A
        // landscape 1280x720 preview (0.5625) with a 640x480 stream (0.75) gives -0.125.
        float previewAspect = roundHeight / roundWidth;
        float encodeAspect = h / w;
        //（1 - 推流分辨率比例 / 预览分辨率比例） / 2 = 预览分辨率的溢出比例
        if (previewAspect == encodeAspect) { //分辨率比例相同
            params.cropRatio = 0;
        } else {
            if (previewAspect > encodeAspect) { //溢出上下两部分像素
                params.cropRatio = (1 - encodeAspect / previewAspect) / 2.0f;
            } else { //溢出左右两部分像素
                params.cropRatio = -(1 - previewAspect / encodeAspect) / 2.0f;
            }
        }

        // Exceptions from setParameters are swallowed, so the method returns true whether or not
        // the camera accepted the settings.
        try {
            camera.setParameters(cameraParameters);
        } catch (Exception e) {
        }
        return true;
    }

    public boolean startPreview(SurfaceTexture surfaceTexture) {
        // With no open camera the last used cameraId is opened, which is 0 if none was opened
        // before.
        if (camera == null) {
            if (!openCamera2(cameraId)) {
                return false;
            }
        }
        if (previewing) {
            camera.stopPreview();
            previewing = false;
        }
        try {
            this.surfaceTexture = surfaceTexture;
            camera.setPreviewTexture(this.surfaceTexture);

            //根据不同的机型，设置预览参数
            if("MI 5".equalsIgnoreCase(Build. MODEL)
                    || "MI 5s".equalsIgnoreCase(Build. MODEL)){
                Camera.Parameters param = camera.getParameters();
                camera.setParameters(param);
            }else {
                Camera.Parameters param = camera.getParameters();
                if (previewSize != null) {
                    param.setPreviewSize(previewSize.width, previewSize.height);
                }
                camera.setParameters(param);
            }

            camera.startPreview();
            // Auto focus is cancelled right after starting, and previewing becomes true only if
            // every step before it succeeded.
            camera.cancelAutoFocus();
            previewing = true;
        } catch (Exception e) {
            LogUtil.e(TAG, "startWithOutVideo preview failed - " + e.getMessage());
            return false;
        }
        return true;
    }

    public boolean stopPreview2() {
        if (camera == null) throw new NullPointerException("Camera is null, call openCamera() init");
        if (!previewing) {
            LogUtil.i(TAG, "most call prepare() before call stopPreview()");
            return false;
        }
        camera.stopPreview();
        previewing = false;
        return true;
    }

    private void detectCameras() {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        for (int i = 0; i<numberOfCameras; i++) {
            Camera.getCameraInfo(i, camInfo);
            if (Camera.CameraInfo.CAMERA_FACING_FRONT == camInfo.facing) {
                hasFrontCamera = true;
            } else if (Camera.CameraInfo.CAMERA_FACING_BACK == camInfo.facing) {
                hasBackCamera = true;
            }
        }
    }

    public boolean hasFrontCamera(){
        return hasFrontCamera;
    }

    public boolean hasBackCamera(){
        return hasBackCamera;
    }

}
