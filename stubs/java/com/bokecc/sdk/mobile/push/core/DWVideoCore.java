/*
 * Stand-in for the broadcaster's media pipeline (camera texture, GL drawing, hardware encoders),
 * a renderer and a device that cannot run here: the camera texture, the preview and the filter are
 * kept as set; streaming creates the device's AVC encoder through the project's MediaCodecHelper,
 * feeds it one plain grey frame per frame interval through its input buffers (where the GL
 * renderer would draw into its input surface), and the project's VideoSenderThread hands its
 * output to the collector as FLV video tags.
 */
package com.bokecc.sdk.mobile.push.core;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.bokecc.sdk.mobile.push.filter.videofilter.BaseVideoFilter;
import com.bokecc.sdk.mobile.push.model.CoreParameters;
import com.bokecc.sdk.mobile.push.rtmp.IFlvDataCollecter;

import java.nio.ByteBuffer;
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
    private MediaCodec encoder;
    private VideoSenderThread sender;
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

    /**
     * Creates the AVC encoder through the project's MediaCodecHelper and drains it with the
     * project's VideoSenderThread; the stand-in renderer hands the encoder one plain grey frame
     * per frame interval through its input buffers.
     */
    public synchronized void startStreaming(final IFlvDataCollecter collecter) {
        MediaFormat format = new MediaFormat();
        encoder = MediaCodecHelper.createVideoMediaCodec(parameters, format);
        if (encoder == null) {
            return;
        }
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        sender = new VideoSenderThread("video-sender", encoder, collecter);
        sender.start();
        final MediaCodec input = encoder;
        timer = new Timer("video-stand-in", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    int index = input.dequeueInputBuffer(0);
                    if (index < 0) {
                        return;
                    }
                    ByteBuffer frame = input.getInputBuffers()[index];
                    frame.clear();
                    int size = Math.min(frame.capacity(), parameters.videoWidth * parameters.videoHeight * 3 / 2);
                    for (int k = 0; k < size; k++) {
                        frame.put((byte) 0x80);
                    }
                    input.queueInputBuffer(index, 0, size, System.nanoTime() / 1000, 0);
                } catch (IllegalStateException e) {
                    // the encoder stopped
                }
            }
        }, 0, 1000 / parameters.videoFPS);
    }

    public synchronized void stopStreaming() {
        if (sender != null) {
            sender.quit();
            stopEncoder(timer, sender, encoder);
            timer = null;
            sender = null;
            encoder = null;
        }
    }

    /** Stops the frames going in, waits for the thread draining the encoder, then releases the encoder. */
    public static void stopEncoder(Timer timer, Thread sender, MediaCodec encoder) {
        timer.cancel();
        sender.interrupt();
        try {
            sender.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        encoder.stop();
        encoder.release();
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
