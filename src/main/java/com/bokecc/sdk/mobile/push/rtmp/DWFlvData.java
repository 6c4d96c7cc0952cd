/*
 * Mutable holder for one FLV tag as DWRtmpSender.feed reads it; its fields are public and nothing
 * checks them.
 */
package com.bokecc.sdk.mobile.push.rtmp;

/**
 * 一个 FLV 标签: 数据, 大小, 时间戳 (ms), 类型 (9 视频, 8 音频), 视频帧类型, 可否丢弃
 */
public class DWFlvData {

    public byte[] byteBuffer;
    public int size;
    public int dts;
    public int flvTagType;
    public int videoFrameType;
    public boolean dropable;
}
