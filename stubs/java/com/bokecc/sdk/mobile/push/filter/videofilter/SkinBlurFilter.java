/*
 * Stand-in for the broadcaster's media pipeline (camera texture, GL drawing, hardware encoders),
 * a renderer and a device that cannot run here: the skin smoothing filter keeps its step scale (0 off, 1..4).
 */
package com.bokecc.sdk.mobile.push.filter.videofilter;

public class SkinBlurFilter extends BaseVideoFilter {

    float stepScale;

    public void setStepScale(float stepScale) {
        this.stepScale = stepScale;
    }
}
