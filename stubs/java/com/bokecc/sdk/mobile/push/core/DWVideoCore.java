/*
 * Stand-in for the broadcaster's media pipeline (camera texture, GL drawing, hardware encoders),
 * a renderer and a device that cannot run here: the camera texture, the preview and the filter are kept as set; streaming hands the collector
 * an AVC sequence header and then, at the configured frame rate, a key frame each second and delta
 * frames between, as FLV video tags (type 9) built by the project's Packager.
 */
package com.bokecc.sdk.mobile.push.core;

import android.graphics.SurfaceTexture;

import com.bokecc.sdk.mobile.push.filter.videofilter.BaseVideoFilter;
import com.bokecc.sdk.mobile.push.model.CoreParameters;
import com.bokecc.sdk.mobile.push.rtmp.DWFlvData;
import com.bokecc.sdk.mobile.push.rtmp.IFlvDataCollecter;

import java.util.Timer;
import java.util.TimerTask;

public class DWVideoCore {

    private final CoreParameters parameters;
    private int currentCamera;
    private SurfaceTexture camTexture;
    private SurfaceTexture previewTexture;
    private int previewWidth;
    private int previewHeight;
    private BaseVideoFilter videoFilter;
    private Timer timer;
    private final FrameStats drawStats = new FrameStats();

    public DWVideoCore(CoreParameters parameters) {
        this.parameters = parameters;
    }

    public boolean prepare() {
        return parameters.videoWidth > 0 && parameters.videoHeight > 0 && parameters.videoFPS > 0;
    }

    public void setCurrentCamera(int camera) {
        currentCamera = camera;
    }

    public void updateCamTexture(SurfaceTexture texture) {
        camTexture = texture;
    }

    public void onFrameAvailable() {
        if (previewTexture != null) {
            drawStats.addFrame();
        }
    }

    public void startPreview(SurfaceTexture surfaceTexture, int width, int height) {
        previewTexture = surfaceTexture;
        updatePreview(width, height);
    }

    public void updatePreview(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void stopPreview() {
        previewTexture = null;
    }

    public synchronized void startStreaming(final IFlvDataCollecter collecter) {
        final long start = System.currentTimeMillis();
        byte[] record = {1, 0x42, 0, 0x1E, (byte) 0xFF, (byte) 0xE1, 0, 4, 0x67, 0x42, 0, 0x1E, 1, 0, 2, 0x68, (byte) 0xCE};
        byte[] header = new byte[5 + record.length];
        Packager.FLVPackager.fillFlvVideoTag(header, 0, true, true, record.length);
        System.arraycopy(record, 0, header, 5, record.length);
        collecter.collect(tag(header, 0, 5, false), 6);
        timer = new Timer("video-stand-in", true);
        timer.schedule(new TimerTask() {
            private int frame;

            @Override
            public void run() {
                boolean key = frame++ % parameters.videoFPS == 0;
                byte[] tag = new byte[9 + 2];
                tag[9] = (byte) (key ? 0x65 : 0x41);
                Packager.FLVPackager.fillFlvVideoTag(tag, 0, false, key, 2);
                collecter.collect(tag(tag, (int) (System.currentTimeMillis() - start), key ? 5 : 1, true), 6);
            }
        }, 0, 1000 / parameters.videoFPS);
    }

    private static DWFlvData tag(byte[] bytes, int dts, int frameType, boolean dropable) {
        DWFlvData data = new DWFlvData();
        data.byteBuffer = bytes;
        data.size = bytes.length;
        data.dts = dts;
        data.flvTagType = 9;
        data.videoFrameType = frameType;
        data.dropable = dropable;
        return data;
    }

    public synchronized void stopStreaming() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void destroy() {
        stopStreaming();
        stopPreview();
        setVideoFilter(null);
        camTexture = null;
    }

    public BaseVideoFilter acquireVideoFilter() {
        return videoFilter;
    }

    public void releaseVideoFilter() {
    }

    /** The core owns the filter's GL resources: the one it replaces is destroyed, the new one initialised. */
    public void setVideoFilter(BaseVideoFilter filter) {
        if (videoFilter != null && videoFilter != filter) {
            videoFilter.onDestroy();
        }
        if (filter != null && filter != videoFilter) {
            filter.onInit(parameters.videoWidth, parameters.videoHeight);
        }
        videoFilter = filter;
    }

    public float getDrawFrameRate() {
        return drawStats.getFrameRate();
    }
}
