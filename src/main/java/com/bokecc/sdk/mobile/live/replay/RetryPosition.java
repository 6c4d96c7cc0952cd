/*
 * Immutable holder for a single position value, fixed at construction.
 */
package com.bokecc.sdk.mobile.live.replay;

class RetryPosition {

    private long retryPosition = 0;

    public RetryPosition(long retryPosition) {
        this.retryPosition = retryPosition;
    }

    public long getRetryPosition() {
        return retryPosition;
    }
}
