/*
 * Stand-in for the broadcaster's media pipeline (camera texture, GL drawing, hardware encoders),
 * a renderer and a device that cannot run here: the whitening filter keeps its ratio (1.0 off … 0.5 strongest).
 */
package com.bokecc.sdk.mobile.push.filter.videofilter;

public class WhiteFilter extends BaseVideoFilter {

    float ratio;

    public WhiteFilter(float ratio) {
        this.ratio = ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }
}
