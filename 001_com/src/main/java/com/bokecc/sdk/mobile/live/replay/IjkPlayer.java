/*
 * Adapts an IjkMediaPlayer to the AbstractPlayer interface: initPlayer creates and configures the
 * native player, and private listeners turn its callbacks into calls on mPlayerEventListener, the
 * event listener the base class holds. Control calls catch library exceptions (setDataSource any
 * Exception, the others IllegalStateException) and report them as onError(-1) instead of throwing.
 * initPlayer must run before the control and query methods, which call mediaPlayer directly.
 * release hands the native player to a ReleaseThread that detaches the listeners before releasing
 * it.
 */
package com.bokecc.sdk.mobile.live.replay;

import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.util.ThreadUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkPlayer extends AbstractPlayer {

    private ThreadUtils.ThreadChecker threadChecker;
    private IjkMediaPlayer mediaPlayer;
    /**
     * Kept so reset can reapply looping after the native reset.
     */
    private boolean looping;
    /**
     * Only setEnableMediaCodec changes this; reset replays it.
     */
    private boolean enableMediaCodec;
    private int bufferedPercent;
    /**
     * Picks the native log level in initPlayer: INFO when true, SILENT when false.
     */
    private boolean verboseLog = true;

    /**
     * Teardown runs on its own thread so the caller does not wait on the native release; clearing
     * listeners first keeps callbacks from the released player away from the event listener.
     */
    class ReleaseThread extends Thread {

        private IjkMediaPlayer player;

        ReleaseThread(IjkMediaPlayer player) {
            this.player = player;
        }

        @Override
        public void run() {
            try {
                player.setOnErrorListener(null);
                player.setOnCompletionListener(null);
                player.setOnInfoListener(null);
                player.setOnBufferingUpdateListener(null);
                player.setOnPreparedListener(null);
                player.setOnVideoSizeChangedListener(null);
                player.release();
                ELog.i("IjiPlayer", "player ReleaseThread end");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True whenever MediaCodecList loads by reflection; only the class's presence is checked, not
     * any particular codec.
     */
    private boolean isHardcodeSupported() {
        boolean isHardcode = false;
        try {
            @SuppressWarnings("rawtypes")
			Class aClass = Class.forName("android.media.MediaCodecList");             //利用反射获取硬解的类
            ELog.e("ijkplayer", "aClass.getName() = " + aClass.getName());
            isHardcode = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("ijkplayer", "isHardcode = " + isHardcode);
        return isHardcode;
    }

    @Override
    public void initPlayer() {
        threadChecker = new ThreadUtils.ThreadChecker();
        mediaPlayer = new IjkMediaPlayer();
        // All options are set before a data source or prepare call; setOptions sets soundtouch
        // again.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
        if (isHardcodeSupported()) {
            // Set directly, not through setEnableMediaCodec, so the enableMediaCodec field stays
            // false.
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        }
        IjkMediaPlayer.native_setLogLevel(verboseLog ? IjkMediaPlayer.IJK_LOG_INFO : IjkMediaPlayer.IJK_LOG_SILENT);
        setOptions();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // These private listeners are the only bridge from library callbacks to
        // mPlayerEventListener.
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnInfoListener(infoListener);
        mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
        mediaPlayer.setOnNativeInvokeListener(new IjkMediaPlayer.OnNativeInvokeListener() {
            public boolean onNativeInvoke(int what, Bundle bundle) {
                return true;
            }
        });
        mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
    }

    @Override
    public void setOptions() {
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "reconnect", 1);
    }

    @Override
    public void setDataSource(String url) {
        try {
            mediaPlayer.setDataSource(url);
        } catch (Exception e) {
            // Any exception becomes onError(-1), so callers of setDataSource never see a throw.
            mPlayerEventListener.onError(-1);
        }
    }

    @Override
    public void pause() {
        try {
            // The library throws IllegalStateException for a call in the wrong state; pause,
            // start, stop, prepareAsync and seekTo report it as onError(-1) instead.
            mediaPlayer.pause();
        } catch (IllegalStateException e) {
            mPlayerEventListener.onError(-1);
        }
    }

    @Override
    public void start() {
        try {
            mediaPlayer.start();
        } catch (IllegalStateException e) {
            mPlayerEventListener.onError(-1);
        }
    }

    @Override
    public void stop() {
        try {
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            mPlayerEventListener.onError(-1);
        }
    }

    @Override
    public void prepareAsync() {
        try {
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            mPlayerEventListener.onError(-1);
        }
    }

    @Override
    public void reset() {
        // Reapplies the size listener, looping, base options and codec settings after the native
        // reset so the reused player keeps this setup.
        mediaPlayer.reset();
        mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
        mediaPlayer.setLooping(looping);
        setOptions();

        // Unless setEnableMediaCodec(true) was called, this writes 0 to all four codec options,
        // even if initPlayer had turned mediacodec on.
        setEnableMediaCodec(enableMediaCodec);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public void seekTo(long time) {
        try {
            // The cast holds positions up to Integer.MAX_VALUE ms, about 24.8 days; larger values
            // wrap.
            mediaPlayer.seekTo((int) time);
        } catch (IllegalStateException e) {
            mPlayerEventListener.onError(-1);
        }
    }

    @Override
    public void release() {
        // mediaPlayer still points at the released instance afterwards, so this IjkPlayer must not
        // be used again; DWReplayPlayer drops its reference.
        threadChecker.checkIsOnValidThread();
        new ReleaseThread(mediaPlayer).start();
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getBufferedPercentage() {
        // Cached value, 0 until the first buffering update.
        return bufferedPercent;
    }

    @Override
    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void setVolume(float v1, float v2) {
        mediaPlayer.setVolume(v1, v2);
    }

    @Override
    public void setLooping(boolean isLooping) {
        looping = isLooping;
        mediaPlayer.setLooping(isLooping);
    }

    @Override
    public void setEnableMediaCodec(boolean isEnable) {
        enableMediaCodec = isEnable;
        int value = isEnable ? 1 : 0;
        // One flag drives four options, e.g. true writes 1 to mediacodec, auto-rotate,
        // resolution-change and hevc.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", value);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", value);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", value);

        // 1：解码H.265（视频）  0：不解码H.265（视频）
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", value);
    }

    @Override
    public void setSpeed(float speed) {
        mediaPlayer.setSpeed(speed);
    }

    @Override
    public long getTcpSpeed() {
        return mediaPlayer.getTcpSpeed();
    }

    @Override
    public int getVideoWidth() {
    	
        return mediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }

    @Override
    public float getDropFrameRate() {
        return mediaPlayer.getDropFrameRate();
    }

    @Override
    public float getSpeed(float speed) {
        return mediaPlayer.getSpeed(speed);
    }

    private IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
            // Only what is passed on; extra is dropped.
            mPlayerEventListener.onError(what);
            return true;
        }
    };

    private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer iMediaPlayer) {
            mPlayerEventListener.onCompletion();
        }
    };

    private IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
            mPlayerEventListener.onInfo(what, extra);
            return true;
        }
    };

    private IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
            // Only cached here; the event listener's onBufferUpdate is not called from this
            // listener.
            bufferedPercent = percent;

        }
    };

    private IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {
            mPlayerEventListener.onPrepared();
        }
    };

    private IMediaPlayer.OnSeekCompleteListener seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            mPlayerEventListener.onSeekComplete(mp);
        }
    };

    private IMediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
            // Uses the player's own size rather than the callback arguments, and drops updates
            // where either dimension is 0.
            int videoWidth = iMediaPlayer.getVideoWidth();
            int videoHeight = iMediaPlayer.getVideoHeight();

            if (videoWidth != 0 && videoHeight != 0) {
                mPlayerEventListener.onVideoSizeChanged(videoWidth, videoHeight);
            }
        }
    };
}
