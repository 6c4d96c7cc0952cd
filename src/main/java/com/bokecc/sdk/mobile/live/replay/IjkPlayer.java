/*
 * Wraps an IjkMediaPlayer behind the base player's interface. initPlayer creates the native
 * player, applies decoding, logging and network options, and registers listener fields that
 * forward prepare, error, info, completion and size events to the inherited event listener. start,
 * pause, stop, seekTo and prepareAsync delegate directly and turn an IllegalStateException into
 * onError(-1) rather than throwing. The looping and mediacodec flags are kept in fields so reset
 * can reapply them, and release hands the native player to a separate thread. initPlayer must run
 * first, since the other calls except getBufferedPercentage dereference mediaPlayer.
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

    /**
     * Created by initPlayer and null until then.
     */
    private IjkMediaPlayer mediaPlayer;

    /**
     * Last percent from the buffering callback; stays 0 until the first update arrives.
     */
    private int bufferedPercentage;

    //是否循环播放
    private boolean looping;

    //是否使用MediaCodec
    private boolean enableMediaCodec;

    // 是否是Debug模式, true输出Info级别日志，false关闭日志
    private boolean debugLog = true;

    /**
     * Created in initPlayer and consulted by release.
     */
    private ThreadUtils.ThreadChecker threadChecker;

    @Override
    public void initPlayer() {
        threadChecker = new ThreadUtils.ThreadChecker();
        mediaPlayer = new IjkMediaPlayer();

        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
        // Hardware decoding is requested whenever isMediaCodecSupported can load the class.
        if (isMediaCodecSupported()) {
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        }
        // debugLog is true by default, so native logging runs at Info level unless the field is
        // changed.
        IjkMediaPlayer.native_setLogLevel(debugLog ? IjkMediaPlayer.IJK_LOG_INFO : IjkMediaPlayer.IJK_LOG_SILENT);
        setOptions();

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The listener fields are assigned by field initializers at construction, so they are
        // non-null when registered here.
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnInfoListener(infoListener);
        mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
        mediaPlayer.setOnNativeInvokeListener(new IjkMediaPlayer.OnNativeInvokeListener() {
            @Override
            public boolean onNativeInvoke(int i, Bundle bundle) {
                return true;
            }
        });
    }

    /**
     * Detects support only by whether android.media.MediaCodecList can be loaded; a
     * ClassNotFoundException or any other exception leaves the result false.
     */
    private boolean isMediaCodecSupported() {
        boolean isHardCode = false;
        try {
            Class aClass = Class.forName("android.media.MediaCodecList");
            ELog.e("ijkplayer", "aClass.getName() = " + aClass.getName());
            isHardCode = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("ijkplayer", "isHardcode = " + isHardCode);
        return isHardCode;
    }

    @Override
    public void setOptions() {
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "reconnect", 1);
    }

    @Override
    public void setDataSource(String path) {
        try {
            mediaPlayer.setDataSource(path);
        } catch (Exception e) {
            // Failures are reported to the event listener with code -1 instead of propagating to
            // the caller.
            mPlayerEventListener.onError(-1);
        }
    }

    @Override
    public void pause() {
        try {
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
        // The size listener, looping flag, options and stored mediacodec flag are reapplied from
        // fields so the next data source plays with the same settings.
        mediaPlayer.reset();
        mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
        mediaPlayer.setLooping(looping);
        setOptions();
        setEnableMediaCodec(enableMediaCodec);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public void seekTo(long time) {
        try {
            // The cast keeps only the low 32 bits, so a time above 2147483647 wraps; for example
            // 2147483648 becomes -2147483648.
            mediaPlayer.seekTo((int) time);
        } catch (IllegalStateException e) {
            mPlayerEventListener.onError(-1);
        }
    }

    @Override
    public void release() {
        // Runs before the release thread starts, so the check is made on the caller's thread.
        threadChecker.checkIsOnValidThread();
        // 在子线程中释放播放器
        PlayerReleaseThread playerReleaseThread = new PlayerReleaseThread(mediaPlayer);
        playerReleaseThread.start();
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
        return bufferedPercentage;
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
        // Stored so reset can reapply it.
        this.looping = isLooping;
        mediaPlayer.setLooping(isLooping);
    }

    @Override
    public void setEnableMediaCodec(boolean isEnable) {
        this.enableMediaCodec = isEnable;
        // One flag drives four options: true sets each to 1, false sets each to 0.
        int value = isEnable ? 1 : 0;
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", value);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", value);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", value);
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
        public boolean onError(IMediaPlayer iMediaPlayer, int framework_err, int impl_err) {
            // Only the framework code is forwarded and impl_err is dropped; returning true marks
            // the error as handled.
            mPlayerEventListener.onError(framework_err);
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
            // Only cached here; no event is forwarded for buffering updates.
            bufferedPercentage = percent;
        }
    };

    private IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {
            mPlayerEventListener.onPrepared();
        }
    };

    private IMediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height,
                                       int sarNum, int sarDen) {
            // The width and height arguments are ignored in favour of the player's own values, and
            // the event is skipped while either is 0, so 1280x0 sends nothing.
            int mVideoWidth = iMediaPlayer.getVideoWidth();
            int mVideoHeight = iMediaPlayer.getVideoHeight();
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                mPlayerEventListener.onVideoSizeChanged(mVideoWidth, mVideoHeight);
            }
        }
    };

    /**
     * Non-static inner class, so while running it also holds a reference to the enclosing
     * IjkPlayer.
     */
    class PlayerReleaseThread extends Thread {

        private IjkMediaPlayer player;

        PlayerReleaseThread(IjkMediaPlayer player) {
            this.player = player;
        }

        @Override
        public void run() {
            try {
                // Listeners are removed before release so no callback reaches the event listener
                // during or after release; any exception is printed rather than reported.
                player.setOnErrorListener(null);
                player.setOnCompletionListener(null);
                player.setOnInfoListener(null);
                player.setOnBufferingUpdateListener(null);
                player.setOnPreparedListener(null);
                player.setOnVideoSizeChangedListener(null);
                player.release();
                ELog.i("IjiPlayer", "ReleaseThread end");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
