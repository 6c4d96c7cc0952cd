/*
 * Sliding-window sum. add stamps each value with the wall-clock time and adds it to a running sum.
 * Both add and getRate first drop samples at least windowMs old, so sum covers only the window.
 * Every public method locks the instance, so threads may share one counter.
 */
package com.bokecc.sdk.mobile.push.core;

import java.util.ArrayDeque;

/**
 * Sums the values added within a sliding time window.
 */
public class RateCounter {

    private final int windowMs;
    private final ArrayDeque<long[]> samples = new ArrayDeque<>();
    private long sum;

    public RateCounter(int windowMs) {
        this.windowMs = windowMs;
    }

    public synchronized void add(int value) {
        long now = System.currentTimeMillis();
        samples.addLast(new long[]{now, value});
        sum += value;
        expire(now);
    }

    public synchronized void reset() {
        samples.clear();
        sum = 0;
    }

    /** The window's sum per second. */
    public synchronized float getRate() {
        expire(System.currentTimeMillis());
        // Scales the window's sum to one second: a 500 ms window holding 20 gives 40.
        return sum * 1000f / windowMs;
    }

    private void expire(long now) {
        // Samples are appended in time order, so expiry stops at the first one still inside the
        // window.
        while (!samples.isEmpty() && now - samples.peekFirst()[0] >= windowMs) {
            sum -= samples.removeFirst()[1];
        }
    }
}
