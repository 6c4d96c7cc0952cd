/*
 * Plain holder of stream settings; DWRtmpSender fills it from CoreParameters and hands it to
 * RtmpSender.start.
 */
package com.bokecc.sdk.mobile.push.config;

/**
 * 推流参数: 发送队列长度, 音频码率与采样率, 视频帧率, 尺寸与码率
 */
public class StreamParams {

    public int senderQueueCapacity;
    public int audioBitrate;
    public int audioSampleRate;
    public int videoFrameRate;
    public int videoWidth;
    public int videoHeight;
    public int videoBitrate;
}
