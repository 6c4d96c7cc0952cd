/*
 * Adapter over one RtmpSender. prepare translates CoreParameters into StreamParams and starts the
 * sender with them, and start then connects it to a URL. feed turns each DWFlvData into an
 * RtmpPacket and sends it with the caller's type. stop and destroy pass through to the sender's
 * stop and release, and the frame-rate and queue figures are read straight from it.
 */
package com.bokecc.sdk.mobile.push.rtmp;

import com.bokecc.sdk.mobile.push.config.StreamParams;
import com.bokecc.sdk.mobile.push.core.listener.DWConnectionListener;
import com.bokecc.sdk.mobile.push.model.CoreParameters;

/**
 * 推流发送: the push client's name for {@link RtmpSender}, taking its parameters and tags in the
 * client's forms ({@link CoreParameters}, {@link DWFlvData}).
 */
public class DWRtmpSender {

    private final RtmpSender sender = new RtmpSender();

    public void prepare(CoreParameters parameters) {
        StreamParams params = new StreamParams();
        // Only these fields reach the sender; AAC profile, channel count, preview size and camera
        // settings stay on CoreParameters.
        params.senderQueueCapacity = parameters.senderQueueLength;
        params.audioBitrate = parameters.mediacodecAACBitRate;
        params.audioSampleRate = parameters.mediacodecAACSampleRate;
        params.videoFrameRate = parameters.videoFPS;
        params.videoWidth = parameters.videoWidth;
        params.videoHeight = parameters.videoHeight;
        params.videoBitrate = parameters.videoBitrate;
        sender.start(params);
    }

    public void setConnectionListener(DWConnectionListener listener) {
        sender.setListener(listener);
    }

    public void start(String url) {
        sender.connect(url);
    }

    public void feed(DWFlvData flvData, int type) {
        // A new packet for each tag, referring to the tag's own byte array.
        RtmpPacket packet = new RtmpPacket();
        packet.data = flvData.byteBuffer;
        packet.size = flvData.size;
        packet.timestamp = flvData.dts;
        packet.type = flvData.flvTagType;
        packet.streamId = flvData.videoFrameType;
        // As MediaOutputThread fills it: keyFrame marks what RtmpSender may drop when its queue is
        // crowded, the droppable frames and never the sequence headers.
        packet.keyFrame = flvData.dropable;
        sender.send(packet, type);
    }

    public float getSendFrameRate() {
        return sender.getFrameRate();
    }

    /** The part of the send queue still free, 0..1. */
    public float getSendBufferFreePercent() {
        return sender.getQueueUsage();
    }

    public void stop() {
        sender.stop();
    }

    public void destroy() {
        sender.release();
    }
}
