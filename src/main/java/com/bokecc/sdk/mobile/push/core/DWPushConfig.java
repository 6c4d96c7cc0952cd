/*
 * Mutable settings for a push session, created only through DWPushConfigBuilder because the
 * constructor is private. The builder writes into one instance and build() returns that same
 * object, so calling builder methods after build() changes a config already handed out.
 * DWClient.prepare reads orientation, videoResolution, fps, bitrate and cameraType from it.
 */
package com.bokecc.sdk.mobile.push.core;

import java.io.Serializable;

public final class DWPushConfig implements Serializable{

    /** 前后摄像头的方向标志, 由 DWClient 按摄像头方向与横竖屏算出 */
    public int frontCameraDirectionMode;
    public int backCameraDirectionMode;

    public static class DWPushConfigBuilder{
        private DWPushConfig config;

        public DWPushConfigBuilder(){
            config = new DWPushConfig();
        }

        /**
         * 设置前后置摄像头
         *
         * @param cameraType {@link DWPushConfig#CAMERA_BACK},{@link DWPushConfig#CAMERA_FRONT}
         */
        public DWPushConfigBuilder cameraType(int cameraType) {
            config.cameraType = cameraType;
            return this;
        }

        /**
         * 设置屏幕方向
         *
         * @param orientation {@link DWPushConfig#LANDSCAPE}，{@link DWPushConfig#PORTRAIT}
         */
        public DWPushConfigBuilder orientation(int orientation) {
            config.orientation = orientation;
            return this;
        }

        /**
         * 设置推流码率
         *
         * @param  bitrate  网络传输时的码率，单位Kbps
         */
        public DWPushConfigBuilder bitrate(int bitrate){
            // Input is Kbps and is stored as bits per second, e.g. 450 becomes 450000, the same as
            // the field default.
            config.bitrate = bitrate * 1000;
            return this;
        }

        /**
         * 设置视频帧率
         *
         * @param  fps       视频帧率
         */
        public DWPushConfigBuilder fps(int fps){
            // Values outside 10 to 30 are silently replaced by 20, so 5 or 60 both give 20, while
            // 10 and 30 are kept.
            if(fps < 10 || fps > 30 ){
                fps = 20;
            }
            config.fps = fps;
            return this;
        }

        /**
         * 是否进行美颜
         *
         * @param  isBeauty  是否美颜
         */
        public DWPushConfigBuilder beauty(boolean isBeauty){
            config.isBeauty = isBeauty;
            return this;
        }

        /**
         * 设置推流节点
         *
         * @param  rtmpNodeIndex  推流节点索引
         */
        public DWPushConfigBuilder rtmpNodeIndex(int rtmpNodeIndex){
            config.rtmpNodeIndex = rtmpNodeIndex;
            // Marks the index as set on purpose, which tells an explicit 0 apart from the default
            // 0.
            config.rtmpNodeIndexSet = true;
            return this;
        }

        /**
         * 设置推流视频分辨率
         *
         * @param  videoResolution  推流分辨率 {@link DWPushConfig#RESOLUTION_LOW},{@link DWPushConfig#RESOLUTION_SD},{@link DWPushConfig#RESOLUTION_HD}
         */
        public DWPushConfigBuilder videoResolution(int videoResolution){
            // No check here; a value other than the three constants only fails later, when
            // DWClient.prepare throws IllegalArgumentException.
            config.videoResolution = videoResolution;
            return this;
        }

        public DWPushConfig build() {
            return config;
        }


    }

    public static final int CAMERA_BACK = 0;
    public static final int CAMERA_FRONT = 1;

    public static final int LANDSCAPE = 0;
    public static final int PORTRAIT = 1;

    /**
     * DWClient.applyConfig maps these to encoded sizes of 360x640, 480x864 and 720x1280 before
     * rounding each side down to a multiple of 32.
     */
    public static final int RESOLUTION_LOW = 0;
    public static final int RESOLUTION_SD = 1;
    public static final int RESOLUTION_HD = 2;


    /**
     * 视频帧率
     */
    public int fps = 20;

    /**
     * 视频传输码率
     */
    public int bitrate = 450000;

    /**
     * 摄像头类型，CAMERA_BACK或CAMERA_FRONT
     */
    public int cameraType = CAMERA_FRONT;

    /**
     * Package-private, like rtmpUrl, so only classes in this package can read or set it.
     */
    boolean rtmpNodeIndexSet = false;

    /**
     * 视频拍摄朝向，PORTRAIT或LANDSCAPE
     */
    public int orientation = PORTRAIT;

    /**
     * 是否进行美颜
     */
    public boolean isBeauty;

    /**
     * 使用哪个推流节点
     */
    public int rtmpNodeIndex = 0;

    String rtmpUrl;

    /**
     * 视频分辨率
     */
    public int videoResolution = RESOLUTION_LOW;

    private DWPushConfig() {

    }

}
