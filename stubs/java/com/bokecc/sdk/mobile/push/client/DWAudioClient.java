/*
 * Stand-in for the broadcaster's media pipeline (camera texture, GL drawing, hardware encoders),
 * a renderer and a device that cannot run here: the microphone gives silence. Once started, every
 * 23 ms a frame of 1024 16-bit mono samples runs through the soft audio filter into the device's
 * AAC encoder (made by the project's MediaCodecHelper); the encoder's config goes to the collector
 * as the AAC sequence header, its frames as FLV audio tags (type 8).
 */
package com.bokecc.sdk.mobile.push.client;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.bokecc.sdk.mobile.push.core.DWVideoCore;
import com.bokecc.sdk.mobile.push.core.MediaCodecHelper;
import com.bokecc.sdk.mobile.push.core.Packager;
import com.bokecc.sdk.mobile.push.filter.audiofilter.BaseAudioFilter;
import com.bokecc.sdk.mobile.push.model.CoreParameters;
import com.bokecc.sdk.mobile.push.rtmp.DWFlvData;
import com.bokecc.sdk.mobile.push.rtmp.IFlvDataCollecter;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class DWAudioClient {

    private static final int FRAME_BYTES = 2048;
    private final CoreParameters parameters;
    private BaseAudioFilter audioFilter;
    private Timer timer;
    private MediaCodec encoder;
    private Thread sender;

    public DWAudioClient(CoreParameters parameters) {
        this.parameters = parameters;
    }

    public boolean prepare() {
        return parameters.mediacodecAACSampleRate > 0;
    }

    public synchronized void start(final IFlvDataCollecter collecter) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                parameters.mediacodecAACSampleRate, parameters.mediacodecAACChannelCount);
        encoder = MediaCodecHelper.createAudioMediaCodec(parameters, format);
        if (encoder == null) {
            return;
        }
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        final MediaCodec codec = encoder;
        final long start = System.nanoTime() / 1000;
        sender = new Thread("audio-sender") {
            @Override
            public void run() {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                try {
                    while (!isInterrupted()) {
                        int index = codec.dequeueOutputBuffer(info, 11000);
                        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            collecter.collect(tag(bytes(codec.getOutputFormat().getByteBuffer("csd-0")), 0, true), 8);
                        } else if (index >= 0) {
                            if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                ByteBuffer frame = codec.getOutputBuffers()[index].duplicate();
                                frame.limit(info.offset + info.size).position(info.offset);
                                collecter.collect(tag(bytes(frame), (int) ((info.presentationTimeUs - start) / 1000), false), 8);
                            }
                            codec.releaseOutputBuffer(index, false);
                        }
                    }
                } catch (IllegalStateException e) {
                    // the encoder stopped
                }
            }
        };
        sender.start();
        timer = new Timer("audio-stand-in", true);
        timer.schedule(new TimerTask() {
            private int seq;

            @Override
            public void run() {
                byte[] pcm = new byte[FRAME_BYTES];
                byte[] filtered = new byte[FRAME_BYTES];
                BaseAudioFilter filter = audioFilter;
                if (filter != null && filter.onFrame(pcm, filtered, System.nanoTime() / 1000 - start, seq++)) {
                    pcm = filtered;
                }
                try {
                    int index = codec.dequeueInputBuffer(0);
                    if (index >= 0) {
                        ByteBuffer input = codec.getInputBuffers()[index];
                        input.clear();
                        int size = Math.min(input.capacity(), pcm.length);
                        input.put(pcm, 0, size);
                        codec.queueInputBuffer(index, 0, size, System.nanoTime() / 1000, 0);
                    }
                } catch (IllegalStateException e) {
                    // the encoder stopped
                }
            }
        }, 23, 23);
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return bytes;
    }

    private static DWFlvData tag(byte[] payload, int dts, boolean sequenceHeader) {
        byte[] tag = new byte[2 + payload.length];
        Packager.FLVPackager.fillFlvAudioTag(tag, 0, sequenceHeader);
        System.arraycopy(payload, 0, tag, 2, payload.length);
        DWFlvData data = new DWFlvData();
        data.byteBuffer = tag;
        data.size = tag.length;
        data.dts = dts;
        data.flvTagType = 8;
        data.dropable = !sequenceHeader;
        return data;
    }

    public synchronized void stop() {
        if (sender != null) {
            DWVideoCore.stopEncoder(timer, sender, encoder);
            timer = null;
            sender = null;
            encoder = null;
        }
    }

    public void destroy() {
        stop();
        if (audioFilter != null) {
            audioFilter.onDestroy();
            audioFilter = null;
        }
    }

    public void setAudioFilter(BaseAudioFilter filter) {
        if (filter != null) {
            filter.onInit(FRAME_BYTES);
        }
        audioFilter = filter;
    }

    public BaseAudioFilter acquireSoftAudioFilter() {
        return audioFilter;
    }

    /** Ends a change begun with acquireSoftAudioFilter; the filter stays in use. */
    public void releaseSoftAudioFilter() {
    }
}
