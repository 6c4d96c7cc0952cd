/*
 * Drives one live push session: prepare() turns a DWPushConfig into shared CoreParameters, builds
 * the video client, audio client and RTMP sender from them, and creates a collector that both
 * clients hand FLV data to and that forwards it to the sender. The expected order is prepare,
 * optionally preview, startStreaming, stopStreaming, destroy. Session methods serialize on lock,
 * while the collector takes only senderLock, so forwarding data never waits on lock; destroy takes
 * both, lock first. Preview, filter, flash and listener calls take no lock and go straight to the
 * client or sender.
 */
package com.bokecc.sdk.mobile.push.client;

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
import com.bokecc.sdk.mobile.push.tools.CameraHelper;
import com.bokecc.sdk.mobile.push.tools.DeviceUtil;
import com.bokecc.sdk.mobile.push.tools.LogUtil;

public class DWClient {

    private static final String TAG = DWClient.class.getSimpleName();

    /**
     * Guards the fields videoClient, audioClient and rtmpSender across prepare, startStreaming,
     * stopStreaming, destroy, switchCamera and the rate getters.
     */
    private final Object lock;
    /**
     * Held only around reading and clearing rtmpSender on the data path; destroy nests it inside
     * lock and no code takes lock while holding it, so the two locks cannot deadlock.
     */
    private final Object senderLock = new Object();

    private DWVideoClient videoClient;
    private DWAudioClient audioClient;
    private DWRtmpSender rtmpSender;
    /**
     * Created once per DWClient and refilled by every prepare(); the video client, the audio
     * client and the sender all receive this same instance.
     */
    private CoreParameters coreParameters;
    private IFlvDataCollecter flvCollecter;

    public DWClient() {
        lock = new Object();
        coreParameters = new CoreParameters();
    }

    /**
     * 准备直播。
     *
     * @param config 直播配置
     * @return 准备结果，true:可以继续直播。false:不可继续直播
     */
    public boolean prepare(DWPushConfig config) {
        synchronized (lock) {
            // applyConfig runs first because the clients built next read sizes, rates and camera
            // modes from coreParameters; an unknown videoResolution throws
            // IllegalArgumentException here, before any new client is built.
            applyConfig(config);

            videoClient = new DWVideoClient(coreParameters);
            audioClient = new DWAudioClient(coreParameters);

            // A false result leaves rtmpSender and flvCollecter as they were before this call;
            // only the two client fields have been replaced.
            if (!videoClient.prepare(coreParameters)) {
                LogUtil.e(TAG, "======VideoClient.prepare()failed=====");
                return false;
            }

            if (!audioClient.prepare()) {
                LogUtil.e(TAG, "======AudioClient.prepare()failed=====");
                return false;
            }

            rtmpSender = new DWRtmpSender();
            rtmpSender.prepare(coreParameters);

            // The collector reads rtmpSender under senderLock at each call, so frames arriving after
            // destroy() has cleared it are dropped.
            this.flvCollecter = new IFlvDataCollecter() {
                @Override
                public void collect(DWFlvData flvData, int type) {
                    synchronized (senderLock) {
                        if(rtmpSender != null){
                            rtmpSender.feed(flvData, type);
                        }
                    }
                }
            };
            return true;
        }
    }

    /**
     * 开始直播，在prepare(DWPushConfig config)之后调用。
     */
    public void startStreaming(String rtmpUrl) {
        // The sender is started before either client receives the collector, so data handed over
        // at once reaches a started sender; before any prepare all three fields are null and
        // nothing happens.
        synchronized (lock) {
            if(rtmpSender != null){
                rtmpSender.start(rtmpUrl);
            }
            if(videoClient != null){
                videoClient.startStreaming(flvCollecter);
            }
            if(audioClient != null){
                audioClient.start(flvCollecter);
            }
        }
    }

    /**
     * 停止直播
     */
    public void stopStreaming() {
        // Stops in reverse order, telling the clients that feed the collector to stop before the
        // sender they feed.
        synchronized (lock) {
            if(videoClient != null){
                videoClient.stopStreaming();
            }
            if(audioClient != null){
                audioClient.stop();
            }
            if(rtmpSender != null){
                rtmpSender.stop();
            }
        }
    }

    /**
     * 释放直播资源。
     */
    public void destroy(){
        // The sender is destroyed and nulled inside senderLock so a collect call already feeding
        // it finishes first; afterwards all three fields are null, so the getters return 0 or null
        // and the null-checked calls do nothing.
        synchronized (lock) {
            synchronized (senderLock) {
                if(rtmpSender != null){
                    rtmpSender.destroy();
                    rtmpSender = null;
                }
            }
            if(videoClient != null){
                videoClient.destroy();
                videoClient = null;
            }
            if(audioClient != null){
                audioClient.destroy();
                audioClient = null;
            }
        }
    }

    /**
     * 开始预览。
     *
     * @param surfaceTexture SurfaceTexture
     * @param visualWidth    预览宽度
     * @param visualHeight   预览高度
     */
    public boolean startPreview(SurfaceTexture surfaceTexture, int visualWidth, int visualHeight) {
        // Returns false without touching the camera when prepare has not run or destroy has
        // cleared the video client.
        return videoClient != null && videoClient.startPreview(surfaceTexture, visualWidth, visualHeight);
    }

    /**
     * 更新预览信息。
     *
     * @param visualWidth  预览宽度
     * @param visualHeight 预览高度
     */
    public void updatePreview(int visualWidth, int visualHeight) {
        if(videoClient != null){
            videoClient.updatePreview(visualWidth, visualHeight);
        }
    }

    /**
     * 停止预览。
     */
    public void stopPreview() {
        if(videoClient != null){
            videoClient.stopPreview();
        }
    }

    /**
     * 切换摄像头
     */
    public boolean switchCamera() {
        synchronized (lock) {
            // videoClient is used without a null check here, so this needs a prepared, not yet
            // destroyed client; the same holds for setVideoFilter, setAudioFilter,
            // setConnectionListener and toggleFlashLight.
            return videoClient.switchCamera();
        }
    }

    /**
     * 获取绘制帧率
     */
    public float getDrawFrameRate() {
        synchronized (lock) {
            return videoClient == null ? 0 : videoClient.getDrawFrameRate();
        }
    }

    /**
     * Both sender getters read rtmpSender under lock and report 0 before prepare or after destroy.
     */
    public float getSendFrameRate() {
        synchronized (lock) {
            return rtmpSender == null ? 0 : rtmpSender.getSendFrameRate();
        }
    }

    public float getSendBufferFreePercent() {
        synchronized (lock) {
            return rtmpSender == null ? 0 : rtmpSender.getSendBufferFreePercent();
        }
    }

    /**
     * 获取视频滤镜接口
     */
    public BaseVideoFilter acquireVideoFilter() {
        return videoClient == null ? null : videoClient.acquireVideoFilter();
    }


    /**
     * 释放acquireVideoFilter()得到的滤镜。
     */
    public void releaseVideoFilter() {
        if(videoClient != null){
            videoClient.releaseVideoFilter();
        }
    }

    /**
     * 设置视频滤镜
     */
    public void setVideoFilter(BaseVideoFilter baseVideoFilter) {
        videoClient.setVideoFilter(baseVideoFilter);
    }


    /**
     * 设置音频滤镜接口
     */
    public void setAudioFilter(BaseAudioFilter baseSoftAudioFilter) {
        audioClient.setAudioFilter(baseSoftAudioFilter);
    }

    /**
     * 获得设定的音频滤镜接口
     */
    public BaseAudioFilter acquireAudioFilter() {
        return audioClient == null ? null : audioClient.acquireSoftAudioFilter();
    }

    /**
     * 释放音频滤镜接口
     */
    public void releaseAudioFilter() {
        if(audioClient != null){
            audioClient.releaseSoftAudioFilter();
        }
    }

    /**
     * 设置连接监听事件
     */
    public void setConnectionListener(DWConnectionListener mConnectionListener) {
        // rtmpSender only exists after prepare, and each prepare builds a new sender, so the
        // listener must be set after the prepare it is meant for.
        rtmpSender.setConnectionListener(mConnectionListener);
    }

    /**
     * 打开或关闭闪光灯
     *
     * @return 当前闪光灯开关状态
     */
    public boolean toggleFlashLight() {
        return videoClient.toggleFlashLight();
    }

    /**
     * Encoded width after the orientation swap and rounding down to a multiple of 32, for example
     * 352 for a portrait low-resolution stream.
     */
    public int getWidth() {
        return coreParameters.videoWidth;
    }

    /**
     * Matching height, for example 1280 for portrait HD and 704 for landscape HD.
     */
    public int getHeight() {
        return coreParameters.videoHeight;
    }


    /**
     * 设置后，前后摄像头的方向模式均为-1，不再按相机方向计算。
     */
    private boolean cameraTextureRotation = false;

    /**
     * Only takes effect at the next prepare, since direction modes are computed inside
     * applyConfig; nothing clears the flag once it is set.
     */
    public void setCameraTextureRotation(){
        cameraTextureRotation = true;
    }

    private void applyConfig(DWPushConfig config) {
        // Any orientation value other than PORTRAIT is treated as landscape.
        coreParameters.isPortrait = (config.orientation == DWPushConfig.PORTRAIT);
        coreParameters.resolution = config.videoResolution;
        coreParameters.videoFPS = config.fps;
        coreParameters.videoBitrate = config.bitrate;
        // The I-frame interval value is fixed at 3 and not taken from the config.
        coreParameters.mediacodecAVCIFrameInterval = 3;
        if (config.videoResolution == DWPushConfig.RESOLUTION_LOW) {
            // 360*640 or 640*360
            coreParameters.videoWidth = coreParameters.isPortrait ? 360 : 640;
            coreParameters.videoHeight = coreParameters.isPortrait ? 640 : 360;
            // The preview size stays landscape whatever the orientation; only the encoded size
            // swaps width and height.
            coreParameters.previewVideoWidth = 640;
            coreParameters.previewVideoHeight = 360;
        } else if (config.videoResolution == DWPushConfig.RESOLUTION_SD) {
            // 480*864 or 864*480
            coreParameters.videoWidth = coreParameters.isPortrait ? 480 : 864;
            coreParameters.videoHeight = coreParameters.isPortrait ? 864 : 480;
            coreParameters.previewVideoWidth = 864;
            coreParameters.previewVideoHeight = 480;
        } else if (config.videoResolution == DWPushConfig.RESOLUTION_HD) {
            // 720*1280 or 1280*720
            coreParameters.videoWidth = coreParameters.isPortrait ? 720 : 1280;
            coreParameters.videoHeight = coreParameters.isPortrait ? 1280 : 720;
            coreParameters.previewVideoWidth = 1280;
            coreParameters.previewVideoHeight = 720;
        } else {
            // Any value outside the three resolution constants aborts prepare with this exception.
            throw new IllegalArgumentException("videoresolution is error");
        }
        //32的倍数
        coreParameters.videoWidth = coreParameters.videoWidth / 32 * 32;
        coreParameters.videoHeight = coreParameters.videoHeight / 32 * 32;
        // Direction modes depend on isPortrait, so this call must follow the line that sets it.
        configureCameraDirection(coreParameters);
        // Any cameraType other than CAMERA_BACK selects the front camera.
        coreParameters.cameraType = config.cameraType == DWPushConfig.CAMERA_BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        // config.bitrate is already in bits per second, because the builder multiplied its Kbps
        // argument by 1000.
        coreParameters.mediacdoecAVCBitRate = config.bitrate;
        coreParameters.mediacodecAVCFrameRate = config.fps;
    }

    /**
     * Builds a bit value per camera: one of 16, 32, 64 or 128, chosen from the sensor orientation
     * and the screen orientation, plus low bits 1 and/or 2 on some paths. A camera the helper
     * reports as absent keeps its previous mode.
     */
    private void configureCameraDirection(CoreParameters coreParameters){
        if(cameraTextureRotation) {
            coreParameters.frontCameraDirectionMode = -1;
            coreParameters.backCameraDirectionMode = -1;
            return ;
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // One CameraInfo object serves both cameras; each branch refills it with getCameraInfo
        // before reading its orientation.
        if (CameraHelper.openHelper().isFront()) {
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, cameraInfo);
            int orientation = 0;
            int directionMode = 0;
            // On the device matched by DeviceUtil, the front mode gets low bit 2 instead of 1; the
            // orientation bits are chosen the same way as on other devices.
            if(DeviceUtil.isLenovoTB3X70FPad()){
                if (coreParameters.isPortrait) {
                    // Only a sensor orientation of exactly 90 picks the first value; 0, 180 or 270
                    // all pick the second.
                    orientation = cameraInfo.orientation == 90 ? 128 : 32;
                    directionMode = orientation | 2;
                } else {
                    orientation = cameraInfo.orientation == 90 ? 64 : 16;
                    directionMode = orientation | 2;
                }
            } else {
                if (coreParameters.isPortrait) {
                    orientation = cameraInfo.orientation == 90 ? 128 : 32;
                    // Example: portrait with the front sensor at 270 gives 32 | 1 = 33; at 90 it
                    // gives 128 | 1 = 129.
                    directionMode = orientation | 1;
                } else {
                    orientation = cameraInfo.orientation == 90 ? 64 : 16;
                    directionMode = orientation | 1;
                }
            }
            // 没有方向位时补上默认方向位
            if (directionMode >> 4 == 0) {
                directionMode |= 16;
            }
            coreParameters.frontCameraDirectionMode = directionMode;
        }
        if (CameraHelper.openHelper().isBack()) {
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, cameraInfo);
            int orientation = 0;
            int directionMode = 0;
            // On the matched device, portrait maps 90 to 128 where other devices use 32 and adds
            // no low bits, while landscape adds both 2 and 1, e.g. 16 | 2 | 1 = 19 for a sensor at
            // 90.
            if(DeviceUtil.isLenovoTB3X70FPad()){
                if (coreParameters.isPortrait) {
                    orientation = cameraInfo.orientation == 90 ? 128 : 32;
                    directionMode = orientation;
                } else {
                    orientation = cameraInfo.orientation == 90 ? 16 : 64;
                    directionMode = orientation | 2 | 1;
                }
            } else {
                if (coreParameters.isPortrait) {
                    orientation = cameraInfo.orientation == 90 ? 32 : 128;
                } else {
                    orientation = cameraInfo.orientation == 90 ? 16 : 64;
                }
                // Other devices add no low bits for the back camera, e.g. portrait with the sensor
                // at 90 yields 32.
                directionMode = orientation;
            }

            // 没有方向位时补上默认方向位
            if (directionMode >> 4 == 0) {
                directionMode |= 16;
            }
            coreParameters.backCameraDirectionMode = directionMode;
        }
    }

}
