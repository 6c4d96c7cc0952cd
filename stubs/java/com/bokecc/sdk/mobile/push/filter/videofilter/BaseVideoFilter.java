/*
 * Stand-in for the broadcaster's media pipeline (camera texture, GL drawing, hardware encoders),
 * a renderer and a device that cannot run here: a video filter keeps its size and direction; it draws nothing.
 */
package com.bokecc.sdk.mobile.push.filter.videofilter;

import java.nio.FloatBuffer;

public class BaseVideoFilter {

    protected int SIZE_WIDTH;
    protected int SIZE_HEIGHT;
    protected int directionFlag;

    public void onInit(int width, int height) {
        SIZE_WIDTH = width;
        SIZE_HEIGHT = height;
    }

    public void onDraw(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer, FloatBuffer textureBuffer) {
    }

    public void onDestroy() {
    }

    public void onDirectionUpdate(int directionFlag) {
        this.directionFlag = directionFlag;
    }
}
