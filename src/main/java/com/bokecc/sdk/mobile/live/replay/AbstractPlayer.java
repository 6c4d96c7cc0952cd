/*
 * Base class for player wrappers: it stores one PlayerEventListener and leaves every playback
 * operation abstract for subclasses.
 */
package com.bokecc.sdk.mobile.live.replay;

import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * A media player that reports its events to a {@link PlayerEventListener}.
 */
public abstract class AbstractPlayer {

    /**
     * Protected so subclasses can call it directly; it stays null until setPlayerEventListener is
     * called, and a later call replaces the earlier listener.
     */
    protected PlayerEventListener mPlayerEventListener;

    public void setPlayerEventListener(PlayerEventListener playerEventListener) {
        this.mPlayerEventListener = playerEventListener;
    }

    public abstract void initPlayer();

    public abstract void setOptions();

    public abstract void setDataSource(String path);

    public abstract void pause();

    public abstract void start();

    public abstract void stop();

    public abstract void prepareAsync();

    public abstract void reset();

    public abstract boolean isPlaying();

    /**
     * Takes a long, matching the long values that getCurrentPosition and getDuration return.
     */
    public abstract void seekTo(long time);

    public abstract void release();

    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract int getBufferedPercentage();

    public abstract void setSurface(Surface surface);

    public abstract void setDisplay(SurfaceHolder holder);

    public abstract void setVolume(float v1, float v2);

    public abstract void setLooping(boolean isLooping);

    public abstract void setEnableMediaCodec(boolean isEnable);

    public abstract void setSpeed(float speed);

    public abstract long getTcpSpeed();

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public abstract float getDropFrameRate();

    public abstract float getSpeed(float speed);
}
