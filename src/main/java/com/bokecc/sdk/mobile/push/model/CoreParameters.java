/*
 * Plain settings holder for a push session; only the AAC and sender-queue fields have defaults,
 * everything else starts at zero or false until set. DWRtmpSender copies the queue length, AAC bit
 * rate and sample rate, frame rate, size and video bit rate into StreamParams.
 */
package com.bokecc.sdk.mobile.push.model;

/**
 * 推流核心参数: 方向, 分辨率, 帧率与码率, 预览尺寸, 摄像头与方向标志, 编码器与发送队列设置
 */
public class CoreParameters {

    public boolean isPortrait;
    public int resolution;
    public int videoFPS;
    public int videoBitrate;
    public int videoWidth;
    public int videoHeight;
    public int previewVideoWidth;
    public int previewVideoHeight;
    public int cameraType;
    public int frontCameraDirectionMode;
    public int backCameraDirectionMode;
    public float cropRatio;
    public int mediacodecAVCIFrameInterval;
    public int mediacdoecAVCBitRate;
    public int mediacodecAVCFrameRate;
    /** AAC LC, 48 kbps, 44.1 kHz mono. */
    public int mediacodecAACProfile = 2;
    public int mediacodecAACBitRate = 48000;
    public int mediacodecAACMaxInputSize = 8820;
    public int mediacodecAACSampleRate = 44100;
    public int mediacodecAACChannelCount = 1;
    /** Tags the sender may hold before it drops frames. */
    public int senderQueueLength = 150;
}
