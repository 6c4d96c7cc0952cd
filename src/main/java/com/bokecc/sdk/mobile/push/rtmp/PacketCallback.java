package com.bokecc.sdk.mobile.push.rtmp;

/**
 * Receives a packet together with the tag it was queued with.
 */
public interface PacketCallback {
    /**
     * 发送的回调
     *
     * @param rtmpPacket 数据包
     * @param tag        标记
     */
    void onPacketSent(RtmpPacket rtmpPacket, int tag);
}
