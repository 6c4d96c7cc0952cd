/*
 * Manages one shared Android Camera for the preview. openHelper returns the singleton and
 * openCamera opens a camera by id. configCamera picks a preview size and fps range from
 * CoreParameters and writes a crop ratio back into them. startPreview attaches a SurfaceTexture,
 * and stopPreview and releaseCamera tear things down. configCamera, startPreview and stopPreview
 * throw NullPointerException unless openCamera has succeeded first.
 */
package com.bokecc.sdk.mobile.push.tools;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.support.annotation.IntDef;

import com.bokecc.sdk.mobile.push.model.CoreParameters;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class CameraHelper {

    private static final String TAG = CameraHelper.class.getSimpleName();
    private static CameraHelper instance = null;

    public static final int CAMERA_FRONT = 1;
    public static final int CAMERA_BACK = 0;

    @IntDef({CAMERA_BACK,CAMERA_FRONT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CameraType {}

    private Camera camera;
    private SurfaceTexture surfaceTexture;
    private boolean previewing = false;
    private Camera.Size previewSize ;

    /**
     * Creates the single instance lazily, taking the lock only while none exists yet.
     */
    public static CameraHelper openHelper(){
        if(instance == null){
            synchronized (CameraHelper.class) {
                if(instance == null){
                    instance = new CameraHelper();
                }
            }
        }
        return instance;
    }

    private CameraHelper(){

    }

    /**
     * Any camera already held is released first, so at most one is open. The int is passed to
     * Camera.open as the camera id. Any failure, including a missing permission, returns false and
     * leaves camera null.
     */
    public boolean openCamera(@CameraType int camera){
        if(this.camera != null){
            LogUtil.i(TAG, "释放相机资源");
            releaseCamera();
        }
        try{
            this.camera = Camera.open(camera);
            return true;
        } catch (SecurityException e){
            LogUtil.e(TAG, "没有打开相机权限");
            return false;
        } catch (Exception e){
            LogUtil.e(TAG, "开启相机失败");
            return false;
        }
    }

    public void releaseCamera(){
        if(camera != null){
            // Clears the frame listener on the texture last passed to startPreview, and stops a
            // running preview before release.
            if(surfaceTexture != null){
                surfaceTexture.setOnFrameAvailableListener(null);
            }
            if(previewing){//防止未调用stopPreview()，就调用了release()
                stopPreview();
            }
            this.camera.release();
            this.camera = null;
        }
    }

    public Camera getCamera(){
        return this.camera;
    }

    /**
     * The first pass keeps only sizes whose width/height ratio is within 0.12 of the target, and
     * among them picks the height closest to targetHeight. If none qualify, the second loop picks
     * the closest height regardless of ratio. For a 1280x720 target (ratio 1.78), 640x480 (1.33)
     * is skipped and 1280x720 wins with a difference of 0. Ties keep the earlier size, and an
     * empty list yields null.
     */
    private Camera.Size findOptimalSize(List<Camera.Size> sizes, int targetWidth, int targetHeight) {
        final double ASPECT_TOLERANCE = 0.12;

        double targetRatio = targetWidth * 1.0 / targetHeight;
        if (sizes == null) {
            return null;
        }

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    /**
     * 根据目标帧频寻找范围最接近的fps范围
     * @param expectedFps 目标fps
     * @param supportFps 支持的fps队列
     * @return 包含目标fps且与其最接近的fps范围，未找到时为队列第一项，队列为空则返回 null
     */
    private int[] selectFpsRange(int expectedFps, List<int[]> supportFps){
        if(null == supportFps || supportFps.size() == 0){
            return null;
        }
        // Camera fps ranges are expressed in frames per second times 1000.
        expectedFps *= 1000;
        int[] closestRange = supportFps.get(0);
        // The score is the sum of both endpoints' distances from the target. The first range is
        // the default even if it does not contain the target.
        int measure = Math.abs(closestRange[0] - expectedFps) + Math.abs(closestRange[1] - expectedFps);
        for (int[] range: supportFps) {
            // Only ranges that contain the target can replace the current pick. For 20 fps with
            // [15000,15000], [10000,30000], [15000,20000]: the first scores 10000, the second
            // scores 20000 and loses, and the third scores 5000 and is returned.
            if(range[0] <= expectedFps && range[1] >= expectedFps){
                int curMeasure = Math.abs(range[0] - expectedFps) + Math.abs(range[1] - expectedFps);
                if(curMeasure < measure) {
                    closestRange = range;
                    measure = curMeasure;
                }
            }
        }
        return closestRange;
    }

    public boolean configCamera(CoreParameters coreParameters){
        if(camera == null){
            throw new NullPointerException("Camera is null,call openCamera() init");
        }
        Camera.Parameters parameters = camera.getParameters();

        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

        List<String> focusModes = parameters.getSupportedFocusModes();
        if(null != focusModes){
            // Continuous picture focus is preferred over auto; if neither is supported, the focus
            // mode is left unchanged.
            if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }

        previewSize = findOptimalSize(parameters.getSupportedPreviewSizes(),coreParameters.previewVideoWidth,coreParameters.previewVideoHeight);

        int[] fpsRange = selectFpsRange(coreParameters.mediacodecAVCFrameRate, parameters.getSupportedPreviewFpsRange());

        if (null == previewSize || null == fpsRange) {
            LogUtil.e(TAG, "Failed to obtain current device parameters");
            return false;
        } else {
            float previewWidth ;
            float previewHeight ;
            // In portrait the preview dimensions are swapped, so they are compared with the
            // video's width and height in the same orientation.
            if(coreParameters.isPortrait){
                previewWidth = previewSize.height;
                previewHeight = previewSize.width;
            } else {
                previewWidth = previewSize.width;
                previewHeight = previewSize.height;
            }

            float videoWidth = coreParameters.videoWidth;
            float videoHeight = coreParameters.videoHeight;
            // Aspect here is height over width. A positive cropRatio means the preview is
            // relatively taller and gives the fraction trimmed per side; a negative one means it
            // is relatively wider. Example: a 1280x720 preview in portrait gives 720x1280, aspect
            // 1.778, and a 540x720 video has aspect 1.333. The result is cropRatio = (1 - 0.75) /
            // 2 = 0.125.
            float previewAspect = previewHeight / previewWidth;
            float videoAspect = videoHeight / videoWidth;
            if(previewAspect == videoAspect){
                coreParameters.cropRatio = 0f;
            }else if(previewAspect > videoAspect){
                coreParameters.cropRatio = (1 - (videoAspect / previewAspect)) / 2;
            }else{
                coreParameters.cropRatio = -(1 - (previewAspect / videoAspect)) / 2 ;
            }

            parameters.setPreviewSize(previewSize.width, previewSize.height);
            // The picture size follows the chosen preview size.
            parameters.setPictureSize(previewSize.width, previewSize.height);
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);

            try{
                // setParameters can throw on values the device rejects; that is reported as false.
                camera.setParameters(parameters);
            } catch (Exception e){
                LogUtil.e(TAG, "Camera setParameters failed");
                return false;
            }

            return true;
        }
    }

    public boolean startPreview(SurfaceTexture surfaceTexture){
        if(camera == null){
            throw new NullPointerException("Camera is null, call openCamera() init");
        }
        // A running preview is stopped so the texture can be swapped.
        if(previewing){
            camera.stopPreview();
            previewing = false;
        }

        try {
            // Stored so that releaseCamera can clear its frame listener.
            this.surfaceTexture = surfaceTexture;
            camera.setPreviewTexture(this.surfaceTexture);
            camera.startPreview();
            camera.cancelAutoFocus();
            previewing =true;
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "startWithOutVideo preview failed - " + e.getMessage());
            return false;
        }
    }

    public boolean stopPreview(){
        if(camera == null){
            throw new NullPointerException("Camera is null, call openCamera() init");
        }
        // Returns false instead of throwing when no preview is running, so a second call does no
        // harm.
        if(!previewing){
            LogUtil.i(TAG, "most call prepare() before call stopPreview()");
            return false;
        }
        camera.stopPreview();
        previewing = false;
        return true;
    }

    /**
     * Null until configCamera has found a size. The size is kept even when configCamera then
     * returns false for lack of an fps range.
     */
    public Camera.Size getSize(){
        return previewSize;
    }
}
