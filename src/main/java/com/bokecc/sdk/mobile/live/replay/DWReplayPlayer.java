/*
 * Wraps one IjkMediaPlayer for replay playback, keeps its own PlayerState so that each call is
 * passed to the native player only from the states that allow it, and sends playback statistics. A
 * caller is expected to construct the player, call reset() to reach Initialized, then
 * setDataSource and prepareAsync. When preparation finishes, playback starts if the app is in the
 * foreground, and it jumps back to any position saved by an earlier error. Native errors, failed
 * seeks and flagged buffering events all post PlayerMsg(1) on the event bus. onPlayError handles
 * that message on the main thread: it saves the position, stops the player and notifies the error
 * listener. While playing, a one-second timer sends heartbeat reports, and first-play success or
 * failure is reported once on a background thread.
 */
package com.bokecc.sdk.mobile.live.replay;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import com.bokecc.sdk.mobile.live.eventbus.Subscribe;
import com.bokecc.sdk.mobile.live.eventbus.ThreadMode;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.message.PlayerMsg;
import com.bokecc.sdk.mobile.live.replay.utils.ForegroundCallback;
import com.bokecc.sdk.mobile.live.util.NetworkUtils;
import com.bokecc.sdk.mobile.live.util.ReportHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class DWReplayPlayer {

    /**
     * Lifecycle states tracked by this class. The field starts out null until reset() sets
     * Initialized, so no state-gated call works before the first reset.
     */
    enum PlayerState {
        Initialized, Preparing, Prepared, Started, Paused, Error, End;
    }

    private static final String TAG = DWReplayPlayer.class.getSimpleName();
    private final int retryLimit = 3;
    /**
     * Set by seekTo and cleared at the next buffering end, where it tells the info handler to
     * resume playback that seekTo paused.
     */
    public boolean isSeeking = false;
    private Context context;
    private PlayerState playerState;
    private IjkMediaPlayer mediaPlayer;
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;
    private IMediaPlayer.OnInfoListener infoListener;
    private IMediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private IMediaPlayer.OnCompletionListener completionListener;
    private IMediaPlayer.OnErrorListener errorListener;
    private IMediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener;
    private Timer speedTimer;
    private TimerTask speedTimerTask;
    private Map<String,String> statisticsParams = new HashMap<>();
    /**
     * Counts buffering-end events, seek-triggered ones included. It is sent as "block" in each
     * heartbeat and then cleared.
     */
    private int blockCount = 0;
    private int playCount = 0;
    /**
     * Position in milliseconds saved when an error occurs. onPrepared seeks back to it, and
     * completion within 3 seconds of the end clears it.
     */
    private long lastPosition = 0;
    private long videoDuration;
    private String dataSource;
    /**
     * Gates the one-time success or failure report. Whichever of the two fires first clears it.
     */
    private boolean firstPlay;
    /**
     * Timer runs since the last heartbeat report; a report is due once this reaches 10.
     */
    private int heartBeatTicks;
    private float dropFrameTotal;
    /**
     * Surface kept only by updateSurface, so that reset() can reattach it.
     */
    private Surface surface;
    /**
     * Set when the native invoke callback reports a negative error code. It is consumed at the
     * next buffering end, where it becomes an error message.
     */
    private boolean nativeError = false;

    /**
     * Registers on the event bus so that onPlayError receives PlayerMsg posts. release() must be
     * called to unregister.
     */
    public DWReplayPlayer(Context context) {
        this.context = context;
        CCEventBus.getDefault().register(this);
        mediaPlayer = new IjkMediaPlayer();
        initPlayerListeners();
    }

    public void setFirstPlay(boolean firstPlay) {
        this.firstPlay = firstPlay;
    }

    /**
     * Installs internal listeners on the native player that update this class's state first and
     * then forward to the caller's listeners stored in the fields.
     */
    private void initPlayerListeners() {

        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer mp) {
                ELog.i(TAG, "prepared success");
                // Duration is cached here because onCompletion uses it to decide whether to keep
                // the resume position.
                videoDuration = mp.getDuration();
                playerState = PlayerState.Prepared;
                playCount = 0;
                // In the background the player stays Prepared, and a later start() can still begin
                // playback from that state.
                if (ForegroundCallback.get().isForeground()) {
                    start();
                    // A nonzero value means this preparation follows an error, so playback resumes
                    // where it failed.
                    if (lastPosition != 0) {
                        //可能出现出错了需要回到出错前的位置
                        seekTo(lastPosition);
                    }
                }
                reportPlaySuccess();
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
            }
        });

        mediaPlayer.setOnNativeInvokeListener(new IjkMediaPlayer.OnNativeInvokeListener() {
            @Override
            public boolean onNativeInvoke(int what, Bundle args) {
                // Each callback overwrites the flag, so only the latest native result counts: a
                // negative "error" value sets it, zero or positive clears it.
                ELog.i(TAG, "onNativeInvoke :what=" + what + " args:" + args.toString());
                int error = args.getInt("error");
                if (error < 0) {
                    nativeError = true;
                } else {
                    nativeError = false;
                }
                return true;
            }
        });

        mediaPlayer.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer mp) {
                ELog.i(TAG, "onSeekComplete");
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(mp);
                }
            }
        });

        mediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START: {
                        ELog.i(TAG, "start buffering...");
                    }
                    break;

                    // Seeking and network stalls both end here, which is why the seek resume and
                    // the deferred native error are handled at this point.
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END: {
                        ELog.i(DWReplayPlayer.class, "buffer end...");
                        if (isSeeking) {
                            isSeeking = false;
                            //seek结束后恢复播放
                            if (playerState == PlayerState.Started
                                    || playerState == PlayerState.End) {
                                if (mediaPlayer != null) {
                                    try {
                                        mediaPlayer.start();
                                    } catch (IllegalStateException e) {
                                        // A failed resume is turned into the same error message
                                        // that native errors use.
                                        CCEventBus.getDefault().post(new PlayerMsg(1));
                                    }
                                }
                            }
                        }
                        blockCount++;
                        if (nativeError) {
                            nativeError = false;
                            CCEventBus.getDefault().post(new PlayerMsg(1));
                        }
                    }
                    break;
                }

                if (infoListener != null) {
                    infoListener.onInfo(mp, what, extra);
                }

                // Returning false lets the native player continue its default info handling.
                return false;
            }
        });

        mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(IMediaPlayer mp) {
                // Every state except Started returns here, so completion is acted on only during
                // playback, or before reset() when the state is still null.
                if (playerState == PlayerState.Error || playerState == PlayerState.Initialized
                        || playerState == PlayerState.Preparing || playerState == PlayerState.Prepared
                        || playerState == PlayerState.Paused || playerState == PlayerState.End) {
                    return;
                }

                ELog.i(TAG, "play completion");
                //距结尾不足3秒时不再记录续播位置
                if (videoDuration - getCurrentPosition() < 3 * 1000) {
                    lastPosition = 0;
                }
                playerState = PlayerState.End;
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        });

        mediaPlayer.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                if (bufferingUpdateListener != null) {
                    bufferingUpdateListener.onBufferingUpdate(mp, percent);
                }
            }
        });

        mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // The position is saved before the error is reported, so a later prepare can seek
                // back to it.
                lastPosition = mediaPlayer.getCurrentPosition();
                reportPlayFailure();
                // The error is posted instead of handled here, so that onPlayError runs it on the
                // main thread.
                CCEventBus.getDefault().post(new PlayerMsg(1));
                return false;
            }
        });

        mediaPlayer.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {

            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height,
                                           int sar_num, int sar_den) {
                if (videoSizeChangedListener != null) {
                    videoSizeChangedListener.onVideoSizeChanged(mp, width, height, sar_num, sar_den);
                }
            }
        });
    }

    /**
     * Unlike updateSurface, this does not keep the surface, so a later reset() will not reattach
     * it.
     */
    public void setSurface(Surface surface) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public void updateSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    /**
     * Resets the native player and applies its options again (time-stretched audio, accurate seek,
     * DNS cache clearing, 100 KiB probe size and reconnect), then returns to Initialized. This is
     * the only way into that state, and setDataSource and prepareAsync both require it.
     */
    void reset() {
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.reset();
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "enable-accurate-seek", 1);

        // 清除DNS缓存
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);
        // 设置探测的视频数据的大小
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize",
                100 * 1024);
        //设置开启重连
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"reconnect",1);
        // Reattaches the surface saved by updateSurface, so a reused player keeps drawing to the
        // same view.
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        playerState = PlayerState.Initialized;
        ELog.d(TAG, "start reset player");
    }

    public int getVideoWidth() {
        if (mediaPlayer != null) {
            return mediaPlayer.getVideoWidth();
        } else {
            return 0;
        }
    }

    public int getVideoHeight() {
        if (mediaPlayer != null) {
            return mediaPlayer.getVideoHeight();
        } else {
            return 0;
        }
    }

    /**
     * Ignored unless the state is Initialized, so reset() must come first. An IOException is
     * logged and swallowed, so the state stays Initialized and prepareAsync can still be called.
     */
    public void setDataSource(String dataSource) {
        if (dataSource == null) {
            return;
        }

        if (playerState != PlayerState.Initialized) {
            ELog.i(TAG, "player set url ,state error");
            return;
        }

        try {
            this.dataSource = dataSource;
            ELog.i(TAG, "set data source : " + "dataSource:" + dataSource);
            mediaPlayer.setDataSource(dataSource);
        } catch (IOException e) {
            ELog.e(TAG, "set data source exception:" + e.getMessage());
        }
    }

    /**
     * Acts only from Paused or Prepared. It also starts the heartbeat timer, which
     * startSpeedControl keeps to a single instance.
     */
    public void start() {
        try {
            if ((playerState == PlayerState.Paused || playerState == PlayerState.Prepared)) {
                ELog.i(TAG, "DWReplayPlayer.start()");
                mediaPlayer.start();
                playerState = PlayerState.Started;
                startSpeedControl();
            }
        } catch (IllegalStateException exc){
            Log.e(TAG, "Catch IllegalStateException, When Call DWReplayPlayer Start");
        }
    }

    /**
     * Stops the heartbeat timer together with playback, so paused time produces no heartbeats.
     */
    public void pause() {
        try {
            if (playerState == PlayerState.Prepared || playerState == PlayerState.Preparing ||
                    playerState == PlayerState.Started) {
                ELog.i(TAG, "DWReplayPlayer.pause()");
                mediaPlayer.pause();
                stopSpeedControl();
                playerState = PlayerState.Paused;
            }
        } catch (IllegalStateException exc){
            Log.e(TAG, "Catch IllegalStateException, When Call DWReplayPlayer Pause");
        }
    }

    /**
     * Moves to End, from which seekTo can restart playback but start() cannot.
     */
    public void stop() {
        try {
            if (playerState == PlayerState.Prepared || playerState == PlayerState.Preparing ||
                    playerState == PlayerState.Started || playerState == PlayerState.Paused) {
                ELog.i(TAG, "DWReplayPlayer.stop()");
                mediaPlayer.stop();
                stopSpeedControl();
                playerState = PlayerState.End;
            }
        } catch (IllegalStateException exc){
            Log.e(TAG, "Catch IllegalStateException, When Call DWReplayPlayer Stop");
        }
    }

    /**
     * Marks End and leaves the event bus, so later error messages are no longer handled by this
     * instance.
     */
    public void release() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.release();
        playerState = PlayerState.End;
        CCEventBus.getDefault().unregister(this);
    }

    /**
     * Only one timer exists at a time. The tick and block counters restart with each new timer, so
     * the first report covers only this run.
     */
    private void startSpeedControl() {
        if (speedTimer != null) {
            return;
        }
        heartBeatTicks = 0;
        blockCount = 0;
        speedTimer = new Timer("speed-control-timer");
        speedTimerTask = new TimerTask() {
            @Override
            public void run() {
                reportPlayHeartBeat();
            }
        };
        // First run after 100 ms, then once per second on the timer's own thread.
        speedTimer.schedule(speedTimerTask, 100, 1000);
    }

    private void stopSpeedControl() {
        if (speedTimerTask != null) {
            speedTimerTask.cancel();
            speedTimerTask = null;
        }
        if (speedTimer != null) {
            speedTimer.cancel();
            speedTimer = null;
        }
    }

    /**
     * Runs on the timer thread. The first report goes out on the 11th run (ticks 0 to 9 each
     * increment, the run that sees 10 sends), and later ones every 10 runs, about 10 seconds
     * apart. If any of userid, roomid or recordid is missing, the method returns before the
     * counter increments, so the check repeats on every tick.
     */
    private void reportPlayHeartBeat() {
        if (mediaPlayer.isPlaying()) {
            if (heartBeatTicks >= 10 && NetworkUtils.isNetworkAvailable(context)) {
                if(statisticsParams == null){
                    return;
                }
                String userid = statisticsParams.get("userid");
                if(userid == null){
                    return;
                }
                String roomid = statisticsParams.get("roomid");
                if(roomid == null){
                    return;
                }
                String recordid = statisticsParams.get("recordid");
                if(recordid == null){
                    return;
                }
                Map<String, String> queryMap = new LinkedHashMap<>();
                queryMap.put("userid",userid);
                queryMap.put("roomid", roomid);
                queryMap.put("recordid",recordid);
                queryMap.put("viewerid","viewerid");
                queryMap.put("upid","upid");
                queryMap.put("vdrop",mediaPlayer.getDropFrameRate() + "");
                queryMap.put("avgbytes", "-1");
                queryMap.put("block", blockCount + "");
                ReportHelper.sendReplayPlayHeartBeat(queryMap);
                blockCount = 0;
                heartBeatTicks = 0;
            }
            heartBeatTicks++;
            dropFrameTotal += mediaPlayer.getDropFrameRate();
        } else {
            stopSpeedControl();
        }
    }

    public void resetStatisticsParams(){
        blockCount = 0;
    }

    /**
     * Replaces all earlier entries with the given map. The reports need the keys userid, roomid
     * and recordid and skip sending if any is absent.
     */
    public void initStatisticsParams(Map<String,String> params){
        if(statisticsParams == null){
            return;
        }
        statisticsParams.clear();
        statisticsParams.putAll(params);
    }


    /**
     * Acts only from Initialized and clears the block count so stalls from an earlier source are
     * not reported. Completion arrives later through onPrepared.
     */
    public void prepareAsync() throws IllegalStateException {
        if (mediaPlayer == null){
            return;
        }
        if (playerState == PlayerState.Initialized) {
            resetStatisticsParams();
            ELog.i(TAG, "start prepareAsync");
            mediaPlayer.prepareAsync();
            playerState = PlayerState.Preparing;
        }
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Installs the given listener directly on the native player, replacing the forwarding listener
     * set up in initPlayerListeners, so it receives size changes itself.
     */
    public void setOnVideoSizeChangedListener(
            IMediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener infoListener) {
        this.infoListener = infoListener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setOnBufferingUpdateListener(
            IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener) {
        this.bufferingUpdateListener = bufferingUpdateListener;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener seekCompleteListener) {
        this.seekCompleteListener = seekCompleteListener;
    }

    public void native_profileBegin(String libName) {
        IjkMediaPlayer.native_profileBegin(libName);
    }

    public void setOption(int category, String name, String value) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setOption(category, name, value);
    }

    public void setOption(int category, String name, long value) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setOption(category, name, value);
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }


    public float getSpeed(float v){
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getSpeed(v);
    }

    public boolean isPlaying() {
        if (mediaPlayer == null) {
            return false;
        }
        return mediaPlayer.isPlaying();
    }

    public long getCurrentPosition() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getCurrentPosition();
    }

    public void setSpeed(float speed) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setSpeed(speed);
    }

    public long getDuration() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getDuration();
    }

    /**
     * Allowed from Prepared, Started, Paused or End. End is turned into Started so that the
     * buffering-end handler resumes playback after the seek. The player is paused first, and
     * isSeeking marks the pause for that handler.
     */
    public void seekTo(long msec) {
        if (playerState == PlayerState.Prepared || playerState == PlayerState.Started
                || playerState == PlayerState.Paused || playerState == PlayerState.End) {
            ELog.i(TAG, "seek to :" + msec);
            if (playerState == PlayerState.End) {
                playerState = PlayerState.Started;
            }
            isSeeking = true;
            try {
                mediaPlayer.pause();
                mediaPlayer.seekTo(msec);
            }catch (IllegalStateException ex) {
                // A seek failure puts the player in Error and routes it through the common error
                // message.
                playerState = PlayerState.Error;
                ELog.e(TAG, "seek exception:" + ex.getLocalizedMessage());
                CCEventBus.getDefault().post(new PlayerMsg(1));
            }
        }
    }

    public boolean isPlayable() {
        if (mediaPlayer == null) {
            return false;
        }
        return mediaPlayer.isPlayable();
    }

    public String getDataSource() {
        if (mediaPlayer == null) {
            return null;
        }
        return mediaPlayer.getDataSource();
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    /**
     * Runs at most once per firstPlay, which is cleared at once on the calling thread, even if the
     * background thread later returns early because a statistics key is missing. A login report is
     * sent first, then a play report whose result "0" marks success.
     */
    private void reportPlaySuccess() {
        if (firstPlay && NetworkUtils.isNetworkAvailable(context)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> loginQueryMap = new LinkedHashMap<>();
                    if(statisticsParams == null){
                        return;
                    }
                    String userid = statisticsParams.get("userid");
                    if(userid == null){
                        return;
                    }
                    String roomid = statisticsParams.get("roomid");
                    if(roomid == null){
                        return;
                    }
                    String recordid = statisticsParams.get("recordid");
                    if(recordid == null){
                        return;
                    }
                    loginQueryMap.put("userid",userid);
                    loginQueryMap.put("roomid", roomid);
                    loginQueryMap.put("recordid",recordid);
                    loginQueryMap.put("viewerid","viewerid");
                    loginQueryMap.put("upid","upid");
                    ReportHelper.sendReplayLoginReport(loginQueryMap);

                    Map<String, String> queryMap = new LinkedHashMap<>();
                    queryMap.put("userid",userid);
                    queryMap.put("roomid", roomid);
                    queryMap.put("recordid", recordid);
                    queryMap.put("upid","upid");
                    queryMap.put("viewerid","viewerid");
                    queryMap.put("result","0");
                    ReportHelper.sendReplayPlayReport(queryMap);
                }
            }).start();
            firstPlay = false;
        }
    }

    /**
     * Mirrors reportPlaySuccess but sends result "1". It is triggered by the native error listener
     * and shares the same firstPlay gate, so only the first outcome is reported.
     */
    private void reportPlayFailure() {
        if (firstPlay && NetworkUtils.isNetworkAvailable(context)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> loginQueryMap = new LinkedHashMap<>();
                    if(statisticsParams == null){
                        return;
                    }
                    String userid = statisticsParams.get("userid");
                    if(userid == null){
                        return;
                    }
                    String roomid = statisticsParams.get("roomid");
                    if(roomid == null){
                        return;
                    }
                    String recordid = statisticsParams.get("recordid");
                    if(recordid == null){
                        return;
                    }
                    loginQueryMap.put("userid",userid);
                    loginQueryMap.put("roomid", roomid);
                    loginQueryMap.put("recordid",recordid);
                    loginQueryMap.put("viewerid","viewerid");
                    loginQueryMap.put("upid","upid");
                    ReportHelper.sendReplayLoginReport(loginQueryMap);

                    Map<String, String> queryMap = new LinkedHashMap<>();
                    queryMap.put("userid",userid);
                    queryMap.put("roomid", roomid);
                    queryMap.put("recordid", recordid);
                    queryMap.put("upid","upid");
                    queryMap.put("viewerid","viewerid");
                    queryMap.put("result","1");
                    ReportHelper.sendReplayPlayReport(queryMap);
                }
            }).start();
            firstPlay = false;
        }
    }

    /**
     * Runs on the main thread for messages posted by this class. Type 1 means a playback error: it
     * saves the position for the next onPrepared, stops the native player and reports
     * NETWORK_ERROR with extra 0 to the caller's error listener, whatever the cause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayError(PlayerMsg playerMsg) {
        if (playerMsg.getType() == 1) {
            lastPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
            playerState = PlayerState.Error;
            if (errorListener != null) {
                errorListener.onError(mediaPlayer, ErrorCode.NETWORK_ERROR.getCode(), 0);
            }
        }
    }
}
