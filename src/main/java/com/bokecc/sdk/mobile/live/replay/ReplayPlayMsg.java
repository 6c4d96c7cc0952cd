/*
 * Carries one retryPosition value, set by the only constructor and afterwards only read back.
 */
package com.bokecc.sdk.mobile.live.replay;

class ReplayPlayMsg {
    private long retryPosition = 0;
    public ReplayPlayMsg(long retryPosition) {
        this.retryPosition = retryPosition;
    }

    public long getRetryPosition() {
        return retryPosition;
    }
}
