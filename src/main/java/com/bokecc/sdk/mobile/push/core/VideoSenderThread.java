/*
 * Drains encoded H.264 output from a MediaCodec on its own thread and hands it to an
 * IFlvDataCollecter as FLV video tags. When the encoder reports a new output format, its decoder
 * configuration record is sent as a sequence header with timestamp 0. Each later data buffer
 * becomes a frame tag whose timestamp is milliseconds since the first output buffer. The loop runs
 * until quit is called.
 */
package com.bokecc.sdk.mobile.push.core;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.bokecc.sdk.mobile.push.rtmp.DWFlvData;
import com.bokecc.sdk.mobile.push.rtmp.IFlvDataCollecter;

import java.nio.ByteBuffer;

public class VideoSenderThread extends Thread {
    private static final String TAG = VideoSenderThread.class.getSimpleName();

    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Presentation time of the first output buffer in ms; frame timestamps are relative to it. For
     * example, a first buffer at 5,000,000 µs gives 5000, and a buffer at 5,033,333 µs gets dts
     * 5033 - 5000 = 33.
     */
    private long startTime = 0;
    private MediaCodec encoder;
    private IFlvDataCollecter flvDataCollecter;

    /**
     * VideoSenderThread
     *
     * @param name            名称
     * @param encoder         视频编码器
     * @param flvDataCollecter flv 数据收集器
     */
    VideoSenderThread(String name, MediaCodec encoder, IFlvDataCollecter flvDataCollecter) {
        super(name);
        this.startTime = 0;
        this.encoder = encoder;
        this.flvDataCollecter = flvDataCollecter;
    }

    private boolean quitRequested = false;

    /**
     * Sets the flag and interrupts the thread. The loop sees the flag after the current dequeue
     * returns, which waits at most 11 ms.
     */
    void quit() {
        quitRequested = true;
        interrupt();
    }

    @Override
    public void run() {
        while (!quitRequested) {
            try {
                // Waits up to 11000 µs for output. The INFO_ codes are handled by the cases below,
                // and any other value is an output buffer index.
                int eobIndex = encoder.dequeueOutputBuffer(bufferInfo, 11000);
                switch (eobIndex) {
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        // Packager turns the new output format into the
                        // AVCDecoderConfigurationRecord, which is sent as the sequence header with
                        // timestamp 0.
                        sendSequenceHeader(0L, encoder.getOutputFormat());
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        break;
                    default:
                        if (startTime == 0)
                            startTime = bufferInfo.presentationTimeUs / 1000;

                        // Codec-config buffers are skipped because the sequence header already
                        // comes from the output format, and empty buffers are skipped too. Every
                        // dequeued buffer is still released below so the encoder can reuse it.
                        if (bufferInfo.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG && bufferInfo.size != 0) {
                            ByteBuffer realData = encoder.getOutputBuffers()[eobIndex];
                            realData.position(bufferInfo.offset + 4); //帧数据开始前的 4 个字节裁剪掉
                            realData.limit(bufferInfo.offset + bufferInfo.size);
                            sendVideoFrame(bufferInfo.presentationTimeUs / 1000 - startTime, realData);
                        }
                        encoder.releaseOutputBuffer(eobIndex, false);
                        break;
                }
            } catch (IllegalStateException e) {}
        }
        bufferInfo = null;
    }

    private void sendSequenceHeader(long tms, MediaFormat format) {
        byte[] AVCDecoderConfigurationRecord = Packager.H264Packager.generateAVCDecoderConfigurationRecord(format);
        // 5 字节的 FLV 视频标签头
        int packetLen = 5 + AVCDecoderConfigurationRecord.length;
        // fillFlvVideoTag writes the tag header into the first 5 bytes, and the record is copied
        // in right after it.
        byte[] finalBuff = new byte[packetLen];
        Packager.FLVPackager.fillFlvVideoTag(finalBuff, 0, true, true, AVCDecoderConfigurationRecord.length);
        System.arraycopy(AVCDecoderConfigurationRecord, 0, finalBuff, 5, AVCDecoderConfigurationRecord.length);
        DWFlvData flvData = new DWFlvData();
        flvData.byteBuffer = finalBuff;
        flvData.size = finalBuff.length;
        flvData.dts = (int) tms;
        // 9 is the FLV tag type for video. The header is marked non-droppable, unlike frame tags.
        flvData.flvTagType = 9;
        flvData.videoFrameType = 5;
        flvData.dropable = false;
        flvDataCollecter.collect(flvData, 6);
    }

    private void sendVideoFrame(long tms, ByteBuffer realData) {
        int realDataLength = realData.remaining();
        // 9 字节的头部，之后是帧数据
        int packetLen = 9 + realDataLength;
        byte[] finalBuff = new byte[packetLen];
        // Frame data goes in at offset 9, leaving the first 9 bytes for fillFlvVideoTag; for a
        // 1000-byte frame the packet is 1009 bytes.
        realData.get(finalBuff, 9, realDataLength);
        // The low 5 bits of the first data byte are the H.264 NAL unit type. Type 5, an IDR slice,
        // is passed to fillFlvVideoTag as a key frame.
        int frameType = finalBuff[9] & 0x1F;
        Packager.FLVPackager.fillFlvVideoTag(finalBuff, 0, false, frameType == 5 ? true : false, realDataLength);
        DWFlvData flvData = new DWFlvData();
        flvData.byteBuffer = finalBuff;
        flvData.size = finalBuff.length;
        flvData.dts = (int) tms;
        flvData.flvTagType = 9;
        flvData.videoFrameType = frameType;
        flvData.dropable = true;
        flvDataCollecter.collect(flvData, 6);
    }
}
