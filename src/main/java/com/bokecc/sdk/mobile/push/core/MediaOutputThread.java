/*
 * Drains encoded H.264 output from a MediaCodec on its own thread and hands it to a
 * PacketCallback, wrapped as FLV video tags inside RTMP packets. run loops until quit is called. A
 * format change produces one decoder-configuration packet built from the new MediaFormat. Each
 * ordinary output buffer produces one frame packet, timestamped relative to the first buffer seen.
 * The caller must configure and start the codec; this thread only dequeues and releases output
 * buffers.
 */
package com.bokecc.sdk.mobile.push.core;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.bokecc.sdk.mobile.push.rtmp.PacketCallback;
import com.bokecc.sdk.mobile.push.rtmp.RtmpPacket;

import java.nio.ByteBuffer;

/**
 * 视频输出线程
 */
public class MediaOutputThread extends Thread {

    private static final String TAG = MediaOutputThread.class.getSimpleName();
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;
    private PacketCallback rtmpSender;
    /**
     * Despite the name, this holds milliseconds: the first buffer's presentation time divided by
     * 1000. It is the zero point for every frame timestamp.
     */
    private long startTimeUs = 0;

    MediaOutputThread(String name, MediaCodec codec, PacketCallback rtmpSender) {
        super(name);
        bufferInfo = new MediaCodec.BufferInfo();
        this.startTimeUs = 0;
        this.codec = codec;
        this.rtmpSender = rtmpSender;
    }

    private boolean stopped = false;

    /**
     * The loop notices the flag once the current dequeue returns, which takes at most 11 ms.
     */
    void quit() {
        stopped = true;
        interrupt();
    }

    @Override
    public void run() {
        int status;
        while (!stopped) {
            try {
                // dequeue:取出缓存，获取当前数据输出缓存区的下标
                status = codec.dequeueOutputBuffer(bufferInfo, 11000);
                switch (status) {
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        // 等待重试，output状态变化
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        // 当输出编码格式已改变时
                        MediaFormat newFormat = codec.getOutputFormat();
                        // The configuration packet always carries timestamp 0.
                        sendConfig(0, newFormat);
                        break;
                    default:
                        // output不为空
                        if (startTimeUs == 0) {
                            // For example, a first buffer at 5,000,000 µs sets 5000. A later
                            // buffer at 5,040,000 µs is then sent with timestamp 40 ms.
                            startTimeUs = bufferInfo.presentationTimeUs / 1000;
                        }

                        // Buffers whose flags equal BUFFER_FLAG_CODEC_CONFIG are not sent, because
                        // configuration goes out through the format-change branch. Empty buffers
                        // are not sent either. Both kinds are still released below.
                        if (bufferInfo.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                                && bufferInfo.size != 0) {
                            // 拿取输出缓冲区
                            ByteBuffer realData = codec.getOutputBuffers()[status];
                            // 设置读取位置
                            realData.position(bufferInfo.offset + 4);
                            // 设置每次最大读取边界
                            realData.limit(bufferInfo.offset + bufferInfo.size);
                            // The position set above skips the first four bytes of the buffer, and
                            // the limit stops at offset plus size. sendFrame therefore sees only
                            // the bytes between them.
                            sendFrame(bufferInfo.presentationTimeUs / 1000 - startTimeUs, realData);
                        }
                        // 释放缓冲区
                        codec.releaseOutputBuffer(status, false);
                        break;
                }
            } catch (IllegalStateException e) {
                // State errors from the codec, such as after it has been stopped, are swallowed,
                // and the loop re-checks stopped.
                continue;
            }
        }
        bufferInfo = null;
    }

    private void sendConfig(long timestamp, MediaFormat format) {
        // The first 5 bytes of flvTag are left for the header that VideoTagWriter writes at offset
        // 0. The configuration record is copied in behind them.
        byte[] AVCDecoderConfiguration = FlvTags.AvcConfigBuilder.build(format);

        byte[] flvTag = new byte[5 + AVCDecoderConfiguration.length];

        FlvTags.VideoTagWriter.write(flvTag, 0, true, true, AVCDecoderConfiguration.length);

        System.arraycopy(AVCDecoderConfiguration, 0, flvTag
                , 5, AVCDecoderConfiguration.length);

        RtmpPacket rtmpPacket = new RtmpPacket();
        rtmpPacket.data = flvTag;
        rtmpPacket.size = flvTag.length;
        rtmpPacket.timestamp = (int) timestamp;
        // 0x09 is the RTMP video message type.
        rtmpPacket.type = 0x09;
        rtmpPacket.streamId = 5;
        rtmpPacket.keyFrame = false;
        rtmpSender.onPacketSent(rtmpPacket, 6);
    }

    private void sendFrame(long timestamp, ByteBuffer realData) {
        // Nine bytes at the front are reserved for the tag header written by VideoTagWriter. The
        // remaining bytes of the buffer are copied in behind it.
        int realLen = realData.remaining();
        byte[] data = new byte[9 + realLen];

        // 读取从realData到data
        realData.get(data, 9, realLen);

        // The low five bits of the first payload byte are the H.264 NAL unit type. Type 5, an IDR
        // slice, is what sets the key-frame flag passed to the tag header.
        int isKeyFrame = data[9] & 0x1F;

        FlvTags.VideoTagWriter.write(data, 0, false, isKeyFrame == 5, realLen);

        RtmpPacket rtmpPacket = new RtmpPacket();
        rtmpPacket.data = data;
        rtmpPacket.size = data.length;
        rtmpPacket.timestamp = (int) timestamp;
        rtmpPacket.type = 0x09;
        rtmpPacket.streamId = isKeyFrame;
        rtmpPacket.keyFrame = true;
        rtmpSender.onPacketSent(rtmpPacket, 6);
    }
}
