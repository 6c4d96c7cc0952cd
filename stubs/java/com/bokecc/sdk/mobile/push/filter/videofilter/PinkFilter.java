/*
 * Stand-in for the broadcaster's media pipeline (camera texture, GL drawing, hardware encoders),
 * a renderer and a device that cannot run here: the rosy filter keeps its mix colour (mix 0 off).
 */
package com.bokecc.sdk.mobile.push.filter.videofilter;

public class PinkFilter extends BaseVideoFilter {

    final float[] mixColor = new float[4];

    public PinkFilter(float r, float g, float b, float mix) {
        setMixColor(r, g, b, mix);
    }

    public void setMixColor(float r, float g, float b, float mix) {
        mixColor[0] = r;
        mixColor[1] = g;
        mixColor[2] = b;
        mixColor[3] = mix;
    }
}
