/*
 * Frame-rate meter built on a RateCounter with a 1000 ms window: each addFrame adds 1, so
 * getFrameRate is the number of frames stamped in the last second, times 1000/1000.
 */
package com.bokecc.sdk.mobile.push.core;

/**
 * Counts frames and gives the rate over the last whole second.
 */
public class FrameStats {

    private final RateCounter counter = new RateCounter(1000);

    public void reset() {
        counter.reset();
    }

    public void addFrame() {
        counter.add(1);
    }

    /** Frames per second over the last second. */
    public float getFrameRate() {
        return counter.getRate();
    }
}
