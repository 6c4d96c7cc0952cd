/*
 * Turns a push config into shared capture parameters, then drives a camera video client, an audio
 * client and an RTMP sender as one streaming session. prepare must succeed first: it fills
 * parameters, builds both clients and only then creates the sender and the frame collector.
 * startStreaming hands that collector to both clients, and each frame they collect is fed to the
 * sender. The lock field serializes the lifecycle calls, while senderLock alone guards the sender
 * between destroy and frame delivery. Methods that call a client or the sender without a null
 * check need a successful prepare and no destroy since.
 */
package com.bokecc.sdk.mobile.push.client;

import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.bokecc.sdk.mobile.push.core.DWPushConfig;
import com.bokecc.sdk.mobile.push.core.listener.DWConnectionListener;
import com.bokecc.sdk.mobile.push.filter.audiofilter.BaseAudioFilter;
import com.bokecc.sdk.mobile.push.filter.videofilter.BaseVideoFilter;
import com.bokecc.sdk.mobile.push.model.CoreParameters;
import com.bokecc.sdk.mobile.push.rtmp.DWFlvData;
import com.bokecc.sdk.mobile.push.rtmp.DWRtmpSender;
import com.bokecc.sdk.mobile.push.rtmp.IFlvDataCollecter;
import com.bokecc.sdk.mobile.push.tools.LogUtil;

/**
 * 视频推流执行类
 */
public class DWClient {

    private static final String TAG = DWClient.class.getSimpleName();
    /**
     * Held by prepare, start, stop, destroy, switchCamera and the rate getters; preview, filter,
     * flash and listener calls run without it.
     */
    private final Object lock = new Object();
    /**
     * Kept apart from lock so collect needs only this monitor; destroy takes lock first and then
     * this one, so that nesting order must be kept.
     */
    private final Object senderLock = new Object();
    private DWRtmpSender rtmpSender;
    private DWVideoClient videoClient;
    private DWAudioClient audioClient;

    /**
     * Created once in the constructor and refilled by each prepare; the same object is handed to
     * both clients and the sender, so changes made through it are seen by all of them.
     */
    private CoreParameters parameters;
    /**
     * Stays null until prepare succeeds; startStreaming passes it on without checking.
     */
    private IFlvDataCollecter flvDataCollecter;

    public DWClient() {
        parameters = new CoreParameters();
    }


    /**
     * 执行推流相关参数的配置
     *
     * @return 是否配置成功
     */
    public boolean prepare(DWPushConfig config) {
         // Order matters here. setupParameters writes direction flags into config, and
         // adjustDirectionFlags checks them and copies them into parameters. Only then are the
         // clients built from parameters.
         synchronized (lock) {
            setupParameters(config);
            adjustDirectionFlags(config);
            // Both clients are assigned before their prepare calls, so after a failed prepare
            // destroy still releases whatever they opened.
            videoClient = new DWVideoClient(parameters);
            audioClient = new DWAudioClient(parameters);
            // A false return comes before this call creates the sender and the collector.
            if (!videoClient.prepare(parameters)) {
                LogUtil.e(TAG, "======VideoClient.prepare()failed=====");
                return false;
            }
            if (!audioClient.prepare()) {
                LogUtil.e(TAG, "======AudioClient.prepare()failed=====");
                return false;
            }
            rtmpSender = new DWRtmpSender();
            rtmpSender.prepare(parameters);
            flvDataCollecter = new FlvDataCollecter();
            return true;
        }

    }

    /**
     * 启动摄像头
     */
    public void onResume() {

        if (videoClient != null) {
            // Runs outside lock; the video client throws RuntimeException here when opening or
            // configuring the camera fails.
            videoClient.openCamera();
        }
    }

    /**
     * 开始推流
     *
     * @param rtmpPath rtmp地址
     */
    public void startStreaming(String rtmpPath) {
        synchronized (lock) {
            // The sender starts before video and audio, so the first frames they collect already
            // have a started target.
            if (rtmpSender != null)
                rtmpSender.start(rtmpPath);
            // The boolean from the video client's startStreaming is ignored, so a camera preview
            // that fails to start is only logged by that client.
            if (videoClient != null)
                videoClient.startStreaming(flvDataCollecter);
            if (audioClient != null)
                audioClient.start(flvDataCollecter);
        }
    }

    /**
     * 停止推流
     */
    public void stopStreaming() {
        synchronized (lock) {
            // Stopping runs in reverse: the producers stop first, then the sender they feed.
            if (videoClient != null)
                videoClient.stopStreaming();
            if (audioClient != null)
                audioClient.stop();
            if (rtmpSender != null)
                rtmpSender.stop();
        }
    }

    /**
     * 销毁资源，按需销毁
     */
    public void destroy() {
        // Clients are destroyed after the sender, which is nulled first under senderLock so that
        // no collect call can reach a destroyed sender.
        synchronized (lock) {
            // Fields are nulled after destroy, so the rate getters return 0 and collected frames
            // are dropped.
            synchronized (senderLock) {
                if (rtmpSender != null) {
                    rtmpSender.destroy();
                    rtmpSender = null;
                }
            }
            if (videoClient != null) {
                videoClient.destroy();
                videoClient = null;
            }
            if (audioClient != null) {
                audioClient.destroy();
                audioClient = null;
            }
        }
    }

    /**
     * 开始预览
     */
    public void startPreview(SurfaceTexture surfaceTexture, int visualWidth, int visualHeight) {
        if(videoClient != null) {
            // The boolean result is dropped; isPreviewing reports what the video client recorded.
            videoClient.startPreview(surfaceTexture, visualWidth, visualHeight);
        }
    }

    /**
     * 预览界面刷新
     */
    public void updatePreview(int visualWidth, int visualHeight) {
        if(videoClient != null) {
            videoClient.updatePreview(visualWidth, visualHeight);
        }
    }

    /**
     * 判断是否处于预览状态
     *
     * @return 是否处于预览状态
     */
    public boolean isPreviewing() {
        // Needs a prepared and not yet destroyed client, since videoClient is used without a null
        // check.
        return videoClient.isPreviewing();
    }

    /**
     * 停止预览
     */
    public void stopPreview() {
        if(videoClient != null) {
            videoClient.stopPreview();
        }
    }

    /**
     * 切换摄像头
     */
    public boolean switchCamera() {
        synchronized (lock) {
            // The video client flips cameraType inside the shared parameters, so a later prepare
            // or onResume opens the other camera.
            return videoClient.switchCamera();
        }
    }

    /**
     * 摄像头帧率
     */
    public float getDrawFrameRate() {
        synchronized (lock) {
            // Returns 0 before prepare and after destroy.
            return videoClient == null ? 0 : videoClient.getDrawFrameRate();
        }
    }

    /**
     * 推流帧率
     */
    public float getSendFrameRate() {
        synchronized (lock) {
            return rtmpSender == null ? 0 : rtmpSender.getSendFrameRate();
        }
    }

    /**
     * 缓存区剩余占比
     */
    public float getSendBufferFreePercent() {
        synchronized (lock) {
            return rtmpSender == null ? 0 : rtmpSender.getSendBufferFreePercent();
        }
    }

    /**
     * 获取视频滤镜类
     */
    public BaseVideoFilter acquireVideoFilter() {
        // These filter calls, like the audio ones below, need the clients built by prepare.
        return videoClient.acquireVideoFilter();
    }

    /**
     * 释放视频滤镜类
     */
    public void releaseVideoFilter() {
        videoClient.releaseVideoFilter();
    }

    /**
     * 设置视频滤镜类
     */
    public void setVideoFilter(BaseVideoFilter baseHardVideoFilter) {
        videoClient.setVideoFilter(baseHardVideoFilter);
    }

    /**
     * 设置音频滤镜类
     */
    public void setAudioFilter(BaseAudioFilter baseSoftAudioFilter) {
        audioClient.setAudioFilter(baseSoftAudioFilter);
    }

    /**
     * 获取音频滤镜类
     */
    public BaseAudioFilter acquireAudioFilter() {
        return audioClient.acquireSoftAudioFilter();
    }

    /**
     * 释放音频滤镜类
     */
    public void releaseAudioFilter() {
        audioClient.releaseSoftAudioFilter();
    }

    /**
     * 设置rtmp连接监听类
     */
    public void setConnectionListener(DWConnectionListener connectionListener) {
        // Needs the sender, which exists only after prepare returned true and until destroy.
        rtmpSender.setConnectionListener(connectionListener);
    }

    /**
     * 切换闪光灯
     */
    public boolean toggleFlashLight() {
        // Returns false when the flash mode did not change, including when the camera has no
        // flash.
        return videoClient.toggleFlashLight();
    }

    public int getWidth() {
        // Already swapped for orientation, e.g. resolution 1 in portrait gives 480 here and 864
        // from getHeight.
        return parameters.videoWidth;
    }

    public int getHeight() {
        return parameters.videoHeight;
    }

    /**
     * flvstream 数据回调
     */
    private class FlvDataCollecter implements IFlvDataCollecter {

        /**
         * Called with the frames from the video and audio clients once startStreaming has handed
         * them this object.
         */
        @Override
        public void collect(DWFlvData flvData, int type) {
            // Reads rtmpSender under senderLock only; once destroy has nulled it, data is silently
            // dropped.
            synchronized (senderLock) {
                if(rtmpSender != null) {
                    rtmpSender.feed(flvData, type);
                }
            }
        }
    }

    private void setupParameters(DWPushConfig config) {
        // Any orientation value other than the portrait constant is treated as landscape.
        boolean pOrientation = Configuration.ORIENTATION_PORTRAIT == config.orientation;
        parameters.isPortrait = pOrientation;
        parameters.resolution = config.videoResolution;
        parameters.videoFPS = config.fps;
        parameters.videoBitrate = config.bitrate;
        // Fixed at 3 whatever the config says.
        parameters.mediacodecAVCIFrameInterval = 3;

        // Resolution 0, 1 and 2 give 640x360, 864x480 and 1280x720. Portrait swaps them, e.g. 1
        // gives 480x864. The preview size is always the landscape pair, and any other value
        // throws.
        if (config.videoResolution == 0) {
            parameters.videoWidth = parameters.isPortrait ? 360 : 640;
            parameters.videoHeight = parameters.isPortrait ? 640 : 360;
            parameters.previewVideoWidth = 640;
            parameters.previewVideoHeight = 360;
        } else if (config.videoResolution == 1) {
            parameters.videoWidth = parameters.isPortrait ? 480 : 864;
            parameters.videoHeight = parameters.isPortrait ? 864 : 480;
            parameters.previewVideoWidth = 864;
            parameters.previewVideoHeight = 480;
        } else if (config.videoResolution == 2) {
            parameters.videoWidth = parameters.isPortrait ? 720 : 1280;
            parameters.videoHeight = parameters.isPortrait ? 1280 : 720;
            parameters.previewVideoWidth = 1280;
            parameters.previewVideoHeight = 720;
        } else {
            throw new IllegalArgumentException("videoresolution is error");
        }
        //宽设为2的倍数，高设为4的倍数
        parameters.videoWidth = (parameters.videoWidth / 2) * 2;
        parameters.videoHeight = (parameters.videoHeight / 4) * 4;

        // In the choices below, only a reported orientation of exactly 90 picks the first value.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The same CameraInfo object is reused, so the front orientation must be read before the
        // back camera's info overwrites it.
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);

        int frontOrientation = info.orientation;
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
        int backOrientation = info.orientation;

        if (parameters.isPortrait) {
            /**
             * 预览竖屏情况：前置摄像头标志位额外置最低位
             */
            config.frontCameraDirectionMode = (frontOrientation == 90 ? 128 : 32) | 1;
            config.backCameraDirectionMode = backOrientation == 90 ? 32 : 128;
        } else {
            /**
             * 预览横屏情况：前置摄像头标志位额外置最低位
             */
            config.backCameraDirectionMode = (backOrientation == 90 ? 16 : 64);
            // Worked example: in landscape, a front camera that reports 90 gives 64|1 = 65, and
            // the back camera gives 16.
            config.frontCameraDirectionMode = (frontOrientation == 90 ? 64 : 16) | 1;
        }

        // Any cameraType other than 0 becomes 1.
        parameters.cameraType = config.cameraType == 0?0:1;
        // Bitrate and fps are also stored under these encoder field names, next to videoBitrate
        // and videoFPS.
        parameters.mediacdoecAVCBitRate = config.bitrate;
        parameters.mediacodecAVCFrameRate = config.fps;
    }


    /**
     * Checks both direction flags and copies them to parameters, or throws RuntimeException.
     */
    private void adjustDirectionFlags(DWPushConfig config) {
        // Works on local copies, so the default bit added below never goes back into config.
        int frontFlag = config.frontCameraDirectionMode;
        int backFlag = config.backCameraDirectionMode;
        // A flag below 16 has no direction bit, so 16 is added as the default.
        if (frontFlag >> 4 == 0) {
            frontFlag |= 16;
        }
        if (backFlag >> 4 == 0) {
            backFlag |= 16;
        }

        int frontFlagNum = 0;
        int backFlagNum = 0;
        // Counts the direction bits 16, 32, 64, 128 and 256; each flag must have exactly one.
        for (int i = 4; i <= 8; ++i) {
            if ((frontFlag >> i & 1) == 1) {
                ++frontFlagNum;
            }

            if ((backFlag >> i & 1) == 1) {
                ++backFlagNum;
            }
        }

        if (frontFlagNum == 1 && backFlagNum == 1) {
            // 1 表示竖屏旋转标志，0 表示横屏旋转标志
            frontFlagNum = (frontFlag & 16) == 0 && (frontFlag & 64) == 0 ? 1 : 0;
            backFlagNum = (backFlag & 16) == 0 && (backFlag & 64) == 0 ? 1 : 0;
            if (backFlagNum != frontFlagNum) {
                if (backFlagNum == 0) {
                    throw new RuntimeException("invalid direction rotation flag:back camera is landscape but front camera is portrait");
                } else {
                    throw new RuntimeException("invalid direction rotation flag:back camera is portrait but front camera is landscape");
                }
            } else {
                parameters.backCameraDirectionMode = backFlag;
                parameters.frontCameraDirectionMode = frontFlag;
            }
        } else {
            // E.g. a front flag of 48 has bits 16 and 32, so frontFlagNum is 2 and this branch
            // throws.
            throw new RuntimeException("invalid direction rotation flag:frontFlagNum=" + frontFlagNum + ",backFlagNum=" + backFlagNum);
        }
    }
}
