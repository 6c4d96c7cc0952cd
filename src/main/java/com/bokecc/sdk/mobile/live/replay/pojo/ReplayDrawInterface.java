/*
 * Lets replay document events be compared by time through a single getter.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

/**
 * A replayed document event, ordered by its time (seconds from the recording's start).
 */
public interface ReplayDrawInterface {

    int getTime();
}
