/*
 * Stand-in for the broadcaster's media pipeline (camera texture, GL drawing, hardware encoders),
 * a renderer and a device that cannot run here: the microphone gives silence. Once started it hands the collector an AAC sequence header,
 * then every 23 ms a frame of 1024 16-bit mono samples run through the soft audio filter, as FLV
 * audio tags (type 8).
 */
package com.bokecc.sdk.mobile.push.client;

import com.bokecc.sdk.mobile.push.core.Packager;
import com.bokecc.sdk.mobile.push.filter.audiofilter.BaseAudioFilter;
import com.bokecc.sdk.mobile.push.model.CoreParameters;
import com.bokecc.sdk.mobile.push.rtmp.DWFlvData;
import com.bokecc.sdk.mobile.push.rtmp.IFlvDataCollecter;

import java.util.Timer;
import java.util.TimerTask;

public class DWAudioClient {

    private static final int FRAME_BYTES = 2048;
    private final CoreParameters parameters;
    private BaseAudioFilter audioFilter;
    private Timer timer;

    public DWAudioClient(CoreParameters parameters) {
        this.parameters = parameters;
    }

    public boolean prepare() {
        return parameters.mediacodecAACSampleRate > 0;
    }

    public synchronized void start(final IFlvDataCollecter collecter) {
        final long start = System.currentTimeMillis();
        collecter.collect(tag(new byte[]{0x12, 0x08}, 0, true), 8);
        timer = new Timer("audio-stand-in", true);
        timer.schedule(new TimerTask() {
            private int seq;

            @Override
            public void run() {
                byte[] pcm = new byte[FRAME_BYTES];
                byte[] filtered = new byte[FRAME_BYTES];
                BaseAudioFilter filter = audioFilter;
                if (filter != null && filter.onFrame(pcm, filtered, System.currentTimeMillis() - start, seq++)) {
                    pcm = filtered;
                }
                collecter.collect(tag(pcm, (int) (System.currentTimeMillis() - start), false), 8);
            }
        }, 23, 23);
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
        if (timer != null) {
            timer.cancel();
            timer = null;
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
