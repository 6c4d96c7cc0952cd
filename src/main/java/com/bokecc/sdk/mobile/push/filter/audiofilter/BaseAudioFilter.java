/*
 * No-op base for audio filters: onInit stores the frame size in SIZE, onFrame returns false so the
 * caller keeps the input, and onDestroy does nothing; subclasses override what they need.
 */
package com.bokecc.sdk.mobile.push.filter.audiofilter;

/**
 * An audio filter on 16-bit PCM frames of a fixed size.
 */
public class BaseAudioFilter {

    protected int SIZE;

    public void onInit(int size) {
        SIZE = size;
    }

    /**
     * Filters orig into target; false means target was not written and orig is used as it is.
     */
    public boolean onFrame(byte[] orig, byte[] target, long ptsMs, int seq) {
        return false;
    }

    public void onDestroy() {
    }
}
