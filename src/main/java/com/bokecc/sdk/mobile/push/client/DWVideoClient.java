/*
 * Drives the camera and a DWVideoCore for local preview and for streaming FLV data to a collector.
 * prepare() must run first: it opens and configures the camera through CameraHelper, then builds
 * and prepares the core. Preview and streaming share one camera SurfaceTexture, and the streaming
 * and previewing flags decide which of them sets it up and which tears it down: the first to start
 * creates the feed, and the last to stop releases it. Most public methods hold one lock, which
 * also guards the frame callback that forwards camera frames to the core.
 */
package com.bokecc.sdk.mobile.push.client;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.bokecc.sdk.mobile.push.core.DWVideoCore;
import com.bokecc.sdk.mobile.push.filter.videofilter.BaseVideoFilter;
import com.bokecc.sdk.mobile.push.model.CoreParameters;
import com.bokecc.sdk.mobile.push.rtmp.IFlvDataCollecter;
import com.bokecc.sdk.mobile.push.tools.CameraHelper;
import com.bokecc.sdk.mobile.push.tools.LogUtil;

import java.util.List;

public class DWVideoClient {

    private static final String TAG = DWVideoClient.class.getSimpleName();
    /**
     * Guards videoCore and the two state flags against callers on other threads and against the
     * camera frame callback.
     */
    private final Object lock = new Object();

    /**
     * The caller's own object, not a copy, so the flip of cameraType in switchCamera() is visible
     * to the caller too.
     */
    private CoreParameters parameters;

    private CameraHelper cameraHelper;
    private SurfaceTexture surfaceTexture;
    private DWVideoCore videoCore;
    //流媒体开启状态
    private boolean streaming;
    //预览开启状态
    private boolean previewing;

    public DWVideoClient(CoreParameters coreParameters) {
        parameters = coreParameters;
        cameraHelper = CameraHelper.openHelper();
        streaming = false;
        previewing = false;
    }

    /**
     * Steps run in order: open the camera for cameraType, configure it, then build and prepare the
     * core. The first step to return false makes the method return false, and the later steps do
     * not run. A null argument throws before any field changes.
     */
    public boolean prepare(CoreParameters coreParameters) {
        synchronized (lock) {
            if (coreParameters == null) {
                throw new NullPointerException("CoreParameters is null");
            }
            parameters = coreParameters;

            if (!cameraHelper.openCamera(parameters.cameraType)) {
                return false;
            }

            if (!cameraHelper.configCamera(parameters)) {
                return false;
            }

            videoCore = new DWVideoCore(parameters);
            if (!videoCore.prepare()) {
                return false;
            }
            videoCore.setCurrentCamera(parameters.cameraType);
            return true;
        }
    }

    /**
     * Creates a new camera texture and starts the helper's preview into it. Each frame calls the
     * core's onFrameAvailable() under the lock, and frames are skipped once destroy() has cleared
     * videoCore. Returns whether the helper's preview started.
     */
    private boolean startCameraPreview() {
        surfaceTexture = new SurfaceTexture(10);
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                synchronized (lock) {
                    if (videoCore != null) {
                        videoCore.onFrameAvailable();
                    }
                }
            }
        });
        if(cameraHelper.startPreview(surfaceTexture)) {
            return true;
        } else {
            return false;
        }
    }


    public boolean isPreviewing() {
        return this.previewing;
    }

    /**
     * The camera feed starts only when neither mode is running. If streaming is already running,
     * its texture is reused and only the display surface is added; for example, startStreaming()
     * followed by startPreview() starts the camera once. Calling it again while previewing skips
     * the camera step and passes the new surface and size to the core.
     */
    public boolean startPreview(SurfaceTexture surfaceTexture, int visualWidth, int visualHeight) {
        synchronized (lock) {
            if(!streaming && !previewing) {
                if(!startCameraPreview()) {
                    LogUtil.e(TAG, "DWVideoClient,start(),failed");
                    return false;
                }
                if (videoCore != null) {
                    videoCore.updateCamTexture(this.surfaceTexture);
                }
            }
            if (videoCore != null) {
                videoCore.startPreview(surfaceTexture, visualWidth, visualHeight);
            }
            // Set even when videoCore is null, so the flag records the call, not the core's state.
            this.previewing = true;
            return true;
        }
    }

    /**
     * Not locked. It only resizes the core's preview and does nothing while videoCore is null.
     */
    public void updatePreview(int visualWidth, int visualHeight) {
        if (videoCore != null) {
            videoCore.updatePreview(visualWidth, visualHeight);
        }
    }

    /**
     * Stops drawing to the display surface. The camera is released, and its texture detached and
     * released, only when streaming is off, so stopping preview during a stream keeps the feed
     * alive. Returns true even when preview was not running.
     */
    public boolean stopPreview() {
        synchronized (lock) {
            if(previewing) {
                if(videoCore != null) {
                    videoCore.stopPreview();
                }

                if(!streaming) {
                    cameraHelper.releaseCamera();
                    if(videoCore != null) {
                        videoCore.updateCamTexture(null);
                    }
                    if(surfaceTexture != null) {
                        surfaceTexture.release();
                    }
                }


            }
            this.previewing = false;
            return true;
        }
    }

    /**
     * Mirrors startPreview(): the camera feed starts only if neither mode is running, then the
     * collector is passed to the core's startStreaming().
     */
    public boolean startStreaming(IFlvDataCollecter flvDataCollecter) {
        synchronized (lock) {

            if(!streaming && !previewing) {
                if(!startCameraPreview()) {
                    LogUtil.e(TAG, "DWVideoClient,start(),failed");
                    return false;
                }
                if (videoCore != null) {
                    videoCore.updateCamTexture(this.surfaceTexture);
                }

            }
            if (videoCore != null) {
                videoCore.startStreaming(flvDataCollecter);
            }
            this.streaming = true;
            return true;
        }
    }

    /**
     * With preview off, this calls the helper's stopPreview() instead of the releaseCamera() that
     * stopPreview() uses, then detaches and releases the texture. Returns true even when no stream
     * was running.
     */
    public boolean stopStreaming() {
        synchronized (lock) {

            if(streaming) {
                if(videoCore != null) {
                    videoCore.stopStreaming();
                }

                if(!previewing) {
                    cameraHelper.stopPreview();
                    if(videoCore != null) {
                        videoCore.updateCamTexture(null);
                    }
                    if(surfaceTexture != null) {
                        surfaceTexture.release();
                    }


                }

            }
            this.streaming = false;
            return true;
        }
    }

    /**
     * Clearing videoCore makes the frame callback, getDrawFrameRate() and the other null-checked
     * calls do nothing afterwards.
     */
    public boolean destroy() {
        synchronized (lock) {
            cameraHelper.releaseCamera();
            if (videoCore != null) {
                videoCore.destroy();
                videoCore = null;
            }
            return true;
        }
    }

    /**
     * Flips cameraType between 0 and 1, then reopens and configures that camera and tells the core
     * which one is active. If neither mode is running it stops there; otherwise the old texture is
     * released and a new preview texture is started and given to the core. Example: with
     * cameraType 0 the flip sets 1, and if opening camera 1 fails the method returns false with
     * cameraType still 1.
     */
    public boolean switchCamera() {
        synchronized (lock) {
            cameraHelper.releaseCamera();

            parameters.cameraType = parameters.cameraType == 0 ? 1 : 0;
            if (!cameraHelper.openCamera(parameters.cameraType)) {
                LogUtil.e(TAG,"switch, open failed");
                return false;
            }
            videoCore.setCurrentCamera(parameters.cameraType);
            if (!cameraHelper.configCamera(parameters)) {
                LogUtil.e(TAG,"switch, config failed");
                cameraHelper.releaseCamera();
                return false;
            }

            if (!streaming && !previewing) {
                return true;
            }

            surfaceTexture.release();
            surfaceTexture = null;
            // The core is given null before startCameraPreview() builds the new texture, so it
            // never holds the released one in between.
            videoCore.updateCamTexture(surfaceTexture);

            if(startCameraPreview()) {
                videoCore.updateCamTexture(surfaceTexture);
                return true;
            } else {
                LogUtil.e(TAG,"switch, preview failed");
                cameraHelper.releaseCamera();
                return false;
            }
        }
    }

    /**
     * Switches between torch and off. If the mode is not torch and torch is supported, it turns
     * torch on; if the mode is torch and off is supported, it turns it off. Returns true only when
     * a mode was set. Any exception, such as a null supported-modes list on a camera without
     * flash, is caught and gives false.
     */
    public boolean toggleFlashLight() {
        synchronized (lock) {
            try {
                Camera.Parameters params = this.cameraHelper.getCamera().getParameters();
                List<String> flashModes = params.getSupportedFlashModes();
                String flashMode = params.getFlashMode();

                if (!"torch".equals(flashMode)) {
                    if (flashModes.contains("torch")) {
                        params.setFlashMode("torch");
                        this.cameraHelper.getCamera().setParameters(params);
                        return true;
                    }
                } else if (!"off".equals(flashMode) && flashModes.contains("off")) {
                    params.setFlashMode("off");
                    this.cameraHelper.getCamera().setParameters(params);
                    return true;
                }
            } catch (Exception e) {
            }

            return false;
        }
    }

    /**
     * Not locked. Opens and configures the camera for the current cameraType and throws
     * RuntimeException on either failure, releasing the camera first if only configuration failed.
     */
    public void openCamera() {
        if (this.cameraHelper != null) {
            if (!cameraHelper.openCamera(this.parameters.cameraType)) {
                throw new RuntimeException("open camera error");
            } else if (!cameraHelper.configCamera(this.parameters)) {
                cameraHelper.releaseCamera();
                throw new RuntimeException("config camera error");
            }
        }
    }


    /**
     * Clamps the fraction to 0..1 and scales the camera's maximum zoom index by it. Example:
     * maxZoom 60 with 0.5 gives 30, 1.7 is clamped to 1 and gives 60, and 0.33 gives 19.8, which
     * the cast truncates to 19.
     */
    public boolean setZoomByPercent(float targetPercent) {
        synchronized (lock) {
            targetPercent = Math.min(Math.max(0f, targetPercent), 1f);
            android.hardware.Camera.Parameters p = this.cameraHelper.getCamera().getParameters();
            p.setZoom((int) (p.getMaxZoom() * targetPercent));
            this.cameraHelper.getCamera().setParameters(p);
            return true;
        }
    }

    /**
     * These three filter calls are unlocked and go straight to the core, so prepare() must have
     * succeeded first.
     */
    public BaseVideoFilter acquireVideoFilter() {
        return videoCore.acquireVideoFilter();
    }

    public void releaseVideoFilter() {
        videoCore.releaseVideoFilter();
    }

    public void setVideoFilter(BaseVideoFilter baseHardVideoFilter) {
        videoCore.setVideoFilter(baseHardVideoFilter);
    }

    /**
     * Returns 0 before prepare() and after destroy(), when there is no core.
     */
    public float getDrawFrameRate() {
        synchronized (lock) {
            return videoCore == null ? 0 : videoCore.getDrawFrameRate();
        }
    }

}
