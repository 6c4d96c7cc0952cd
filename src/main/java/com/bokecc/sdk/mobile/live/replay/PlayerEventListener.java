/*
 * Player callbacks: onError passes only a what code and onInfo a what/extra pair, with no player
 * reference.
 */
package com.bokecc.sdk.mobile.live.replay;

/**
 * Player events that an {@link AbstractPlayer} reports.
 */
public interface PlayerEventListener {

    void onPrepared();

    void onInfo(int what, int extra);

    void onVideoSizeChanged(int width, int height);

    void onError(int what);

    void onCompletion();
}
