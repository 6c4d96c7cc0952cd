/*
 * Runs a list of filters as one filter by chaining them through offscreen framebuffers.
 * setVideoFilters wraps each filter, and onInit initialises each one and gives it its own
 * framebuffer and texture of SIZE_WIDTH by SIZE_HEIGHT. onDraw feeds each filter's output texture
 * into the next, and onDestroy and onDirectionUpdate pass down to every wrapped filter.
 */
package com.bokecc.sdk.mobile.push.filter.videofilter;

import android.opengl.GLES20;

import com.bokecc.sdk.mobile.push.tools.GLESTool;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

public class VideoGroupFilter extends BaseVideoFilter {

    private LinkedList<FilterWrapper> filterWrappers = new LinkedList<>();

    /**
     * 设置滤镜类型
     */
    protected void setVideoFilters(ArrayList<BaseVideoFilter> videoFilters) {
        for (BaseVideoFilter baseVideoFilter : videoFilters) {
            filterWrappers.add(new FilterWrapper(baseVideoFilter));
        }
    }

    @Override
    public void onInit(int VWidth, int VHeight) {
        super.onInit(VWidth, VHeight);

        for (FilterWrapper filterWrapper : filterWrappers) {
            filterWrapper.filter.onInit(VWidth, VHeight);
            int[] frameBuffer = new int[1];
            int[] frameBufferTexture = new int[1];
            // Every wrapper gets a framebuffer, including the last one, whose buffer onDraw never
            // draws into.
            GLESTool.createFrameBuff(frameBuffer, frameBufferTexture, SIZE_WIDTH, SIZE_HEIGHT);
            filterWrapper.frameBuffer = frameBuffer[0];
            filterWrapper.frameBufferTexture = frameBufferTexture[0];
        }
    }

    @Override
    public void onDraw(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer, FloatBuffer textrueBuffer) {
        FilterWrapper preFilterWrapper = null;
        int index = 0;
        for (FilterWrapper filterWrapper : filterWrappers) {
            int texture;
            // With three filters, the first reads cameraTexture into its framebuffer, the second
            // reads that texture into its own framebuffer, and the third reads the second's
            // texture and writes to targetFrameBuffer; with an empty list nothing is drawn.
            if (preFilterWrapper == null) {
                texture = cameraTexture;
            } else {
                texture = preFilterWrapper.frameBufferTexture;
            }
            if (index == filterWrappers.size() - 1) {
                filterWrapper.filter.onDraw(texture, targetFrameBuffer, shapeBuffer, textrueBuffer);
            } else {
                filterWrapper.filter.onDraw(texture, filterWrapper.frameBuffer, shapeBuffer, textrueBuffer);
            }
            index++;
            preFilterWrapper = filterWrapper;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        for (FilterWrapper filterWrapper : filterWrappers) {
            filterWrapper.filter.onDestroy();
            // Frees the GL objects created in onInit, so this must run on a thread where the same
            // GL context is current.
            GLES20.glDeleteFramebuffers(1, new int[] { filterWrapper.frameBuffer }, 0);
            GLES20.glDeleteTextures(1, new int[] { filterWrapper.frameBufferTexture }, 0);
        }
    }

    @Override
    public void onDirectionUpdate(int _directionFlag) {
        super.onDirectionUpdate(_directionFlag);

        for (FilterWrapper filterWrapper : filterWrappers) {
            filterWrapper.filter.onDirectionUpdate(_directionFlag);
        }
    }

    /**
     * Pairs a filter with the framebuffer and texture it renders into; both are 0 until onInit
     * runs.
     */
    private class FilterWrapper {
        BaseVideoFilter filter;
        int frameBuffer;
        int frameBufferTexture;

        FilterWrapper(BaseVideoFilter filter) {
            this.filter = filter;
        }
    }
}
