/*
 * Wraps an IjkMediaPlayer for live streams and adds supervision on top of it. Each start launches
 * a one-second Timer that does three jobs while the player plays: it sends a heartbeat report
 * about every ten ticks, it changes playback speed to drain buffered audio, and it reloads the
 * stream through DWLive when the cache grows too large or when a render error persists after a DNS
 * check. The listener wrappers track prepared state, buffering and rendering events, which the
 * timer reads. They also send first-play reports on a pool thread and retry errors up to three
 * times before passing them on. pause, stop and release end the timer.
 */
package com.bokecc.sdk.mobile.live;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.util.DnsQueryServer;
import com.bokecc.sdk.mobile.live.util.NetworkUtils;
import com.bokecc.sdk.mobile.live.util.ReportHelper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 直播播放器 封装IjkMediaPlayer
 *
 */
public class DWLivePlayer {

    private static final String TAG = "DWLivePlayer";

    /**
     * Every public method delegates to this one player, which the constructor creates and nothing
     * replaces.
     */
    private IjkMediaPlayer player;

    private Context context;

    // 出错后已尝试重连的次数
    private int errorRetryCount = 0;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs this player, and resetVideo on message 1 runs on that thread. The error
     * wrapper posts message 1 with a one-second delay, and release removes any pending one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                resetVideo();
            }
        }
    };

    // 是否已经prepare完成
    private boolean prepared;

    // 第一次播放直播
    private boolean firstPlay;

    // 播放打点所需参数
    private Map<String, String> statisticsParams;

    // 阻塞次数
    private int blockCount = 0;

    // 丢帧总和
    private float dropFrameTotal;

    /**
     * Counts timer ticks while playing since the last heartbeat. It is set to 0 in
     * startSpeedControl and again after each sent heartbeat.
     */
    private int heartbeatCount;

    /**
     * Non-null only while speed control runs; startSpeedControl uses it as its running flag.
     */
    private Timer speedTimer;
    private TimerTask speedTask;

    // 是否播放出错，检测到播放出错并且没有恢复，则在网络检测后，尝试进行重连。
    private boolean renderError;

    // 定时检查的计数，每5次检查一次是否需要重连
    private int lagCheckCount = 0;

    // 直播画面的Surface
    private Surface surface;

    /**
     * Installs no-op listeners at once so the wrappers are always present. A caller that sets its
     * own listener gets a fresh wrapper around it. The player must be built on a thread with a
     * Looper because of the handler field.
     */
    public DWLivePlayer(Context context) {
        this.player = new IjkMediaPlayer();
        this.context = context;
        setupListeners();
    }

    private void setupListeners(){
        setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
            }
        });

        setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
                return false;
            }
        });

        setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                return false;
            }
        });

    }

    // 开启参数调节计时器。
    private void startSpeedControl(final boolean lowDelay) {
        // Only one timer runs at a time: calling start again while it runs keeps the first timer
        // and the lowDelay mode it was created with.
        if (speedTimer != null) {
            return;
        }

        heartbeatCount =0;
        blockCount = 0;

        speedTimer = new Timer("speed-control-timer");
        speedTask = new TimerTask() {
            @Override
            public void run() {
                adjustPlaybackSpeed(lowDelay);
                // lagCheckCount goes from 0 up to 5, one step per tick, and the check runs on the
                // tick that finds 5 before resetting it to 0. From a fresh count the check
                // therefore runs on the sixth tick, then on every sixth tick after that.
                if (lagCheckCount >= 5) {
                    if (renderError) {
                        ELog.e(TAG, "检测到播放出错且未恢复，将在检测网络状态后，尝试进行重连.");
                        new DnsCheckTask(context).execute();
                    }
                    lagCheckCount = 0;
                } else {
                    lagCheckCount++;
                }
            }
        };
        // The first tick comes after 100 ms, then one every 1000 ms on the Timer's own thread. So
        // adjustPlaybackSpeed, and any resetVideo it triggers, runs off the main thread.
        speedTimer.schedule(speedTask, 100, 1000);
    }

    // 结束参数调节计时器。
    private void stopSpeedControl() {
        // Cancels and nulls both objects so a later startSpeedControl builds a new Timer. Calling
        // it when nothing runs does nothing, and the task itself calls it once playback has
        // stopped.
        if (speedTask != null) {
            speedTask.cancel();
            speedTask = null;
        }
        if (speedTimer != null) {
            speedTimer.cancel();
            speedTimer =null;
        }
    }

    /**
     * Runs once per tick. While playing, it accumulates heartbeat statistics and picks a speed
     * from the buffered audio duration; otherwise it stops the timer.
     */
    private void adjustPlaybackSpeed(boolean lowDelay) {
        // 获取直播统计数据.
        if (this.player.isPlaying()) {
            // heartbeatCount is reset to 0 and then incremented on the same tick, so a heartbeat
            // goes out about every ten playing ticks. Without network the count keeps growing, and
            // the heartbeat is sent on the first tick that finds the network again.
            if (heartbeatCount >= 10) {
                if (NetworkUtils.isNetworkAvailable(context)) {
                    Map<String, String> heartbeatparams = new LinkedHashMap<>();
                    heartbeatparams.put("userid", statisticsParams.get("userid"));
                    heartbeatparams.put("roomid", statisticsParams.get("roomid"));
                    heartbeatparams.put("liveid", statisticsParams.get("liveid"));
                    heartbeatparams.put("upid", statisticsParams.get("upid"));
                    heartbeatparams.put("viewerid", statisticsParams.get("viewerid"));
                    // Average drop rate over the ten ticks, truncated; for example, a total of
                    // 25.5 gives vdrop 2.
                    heartbeatparams.put("vdrop", ((int) (dropFrameTotal / 10)) + "");
                    heartbeatparams.put("avgbytes", "-1");
                    heartbeatparams.put("block", blockCount + "");

                    ReportHelper.sendLivePlayHeartBeat(heartbeatparams);
                    // Blocks are counted per heartbeat, while dropFrameTotal is not cleared here.
                    blockCount = 0;
                    heartbeatCount = 0;
                }
            }
            heartbeatCount++;
            dropFrameTotal += this.player.getDropFrameRate();
        }

        // Buffered audio in milliseconds, which drives both the reload decision and the speed
        // choice.
        long cachedTime =  this.player.getAudioCachedDuration();
        if (this.player.isPlaying()) {
            if (lowDelay) {
                // Above 10000 ms the stream reloads. The speed branch below still runs on the same
                // tick and sets 1.5x.
                if (cachedTime > 10000) {
                    ELog.e(TAG, "LOWDELAY_CACHE_TIME_TOO_MUCH RELOAD VIDEO");
                    resetVideo();
                }
                // The nested ternary is true exactly when cachedTime > 5000. In low-delay mode,
                // above 5000 ms gives 1.5x, above 500 ms gives 1.2x, and anything else gives 1.0x.
                // For example, 1000 ms gives 1.2x here but 1.0x in normal mode.
                if ((cachedTime > 5000 ? 1 : (cachedTime == 5000 ? 0 : -1)) > 0) {
                    // The current speed is read first so setSpeed is called only when the rate
                    // actually changes.
                    if (this.player.getSpeed(1.0f) != 1.5f) {
                        this.player.setSpeed(1.5f);
                    }
                } else if ((cachedTime > 500 ? 1 : (cachedTime == 500 ? 0 : -1)) > 0) {
                    if (this.player.getSpeed(1.0f) != 1.2f) {
                        this.player.setSpeed(1.2f);
                    }
                } else {
                    if (this.player.getSpeed(1.0f) != 1.0f) {
                        this.player.setSpeed(1.0f);
                    }
                }
            } else {
                // Normal mode uses the same 10000 ms reload limit as low-delay mode.
                if (cachedTime > 10000) {
                    ELog.e(TAG, "NORMAL_CACHE_TIME_TOO_MUCH RELOAD VIDEO");
                    resetVideo();
                }
                if ((cachedTime > 5000 ? 1 : (cachedTime == 5000 ? 0 : -1)) > 0) {
                    if (this.player.getSpeed(1.0f) != 1.5f) {
                        this.player.setSpeed(1.5f);
                    }
                } else if ((cachedTime > 2500 ? 1 : (cachedTime == 2500 ? 0 : -1)) > 0) {
                    if (this.player.getSpeed(1.0f) != 1.2f) {
                        this.player.setSpeed(1.2f);
                    }
                } else {
                    if (this.player.getSpeed(1.0f) != 1.0f) {
                        this.player.setSpeed(1.0f);
                    }
                }
            }
        } else {
            // Once playback is not running, the task stops its own timer; only another start
            // brings supervision back.
            stopSpeedControl();
        }
    }

    /**
     * Asks the DWLive singleton to restart the stream on the last Surface passed to setSurface;
     * without a surface it only logs. It is reached from the timer thread, the handler's thread
     * and DnsCheckTask's onPostExecute, and any failure is only printed.
     */
    private void resetVideo() {
        Log.e(TAG, "DWLivePlayer resetVideo...");
        if (surface != null) {
            try {
                DWLive.getInstance().restartVideo(surface);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (DWLiveException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * While true, the next onPrepared sends login and play reports with result 0. A qualifying
     * early error instead sends them with result 1. Both paths set the flag back to false.
     */
    public void setFirstPlay(boolean firstPlay) {
        this.firstPlay = firstPlay;
    }

    /**
     * A RoomInfo whose delay time is 0 picks the low-delay thresholds. A null RoomInfo, or any
     * other delay, picks normal ones. If player.start throws IllegalStateException, the exception
     * is logged and the timer is not started.
     */
    public void start() {
        ELog.i(TAG, "......player start: ......");
        try{
            this.player.start();

            lagCheckCount = 0;

            // 检查直播延迟设置
            RoomInfo roomInfo = DWLive.getInstance().getRoomInfo();
            if (roomInfo != null && roomInfo.getDelayTime() == 0) {
                ELog.e(TAG, "开始播放视频——低延迟模式");
                startSpeedControl(true);
            } else {
                ELog.e(TAG, "开始播放视频——普通模式");
                startSpeedControl(false);
            }
        }catch (IllegalStateException e){
            ELog.e(TAG, "Catch IllegalStateException, When Call DWLivePlayer Start");
        }
    }

    /**
     * The timer stops only when player.pause did not throw.
     */
    public void pause() {
        try{
            this.player.pause();
            stopSpeedControl();
        }catch (IllegalStateException e){
            Log.e(TAG, "Catch IllegalStateException, When Call DWLivePlayer Pause");
        }
    }

    public void stop() {
        try{
            this.player.stop();
            stopSpeedControl();
        }catch (IllegalStateException e){
            Log.e(TAG, "Catch IllegalStateException, When Call DWLivePlayer Stop");
        }
    }

    /**
     * Heartbeats and first-play reports read userid, roomid, liveid, upid and viewerid from this
     * map, so it must be set before playback.
     */
    public void initStatisticsParams(Map<String, String> params){
        this.statisticsParams = params;
    }

    /**
     * Clears prepared so the error wrapper treats errors until the next onPrepared as preparation
     * failures.
     */
    public void prepareAsync() throws IllegalStateException {
        this.prepared = false;
        this.player.prepareAsync();
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        this.player.setOnPreparedListener(new PreparedListenerWrapper(listener));
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        this.player.setOnErrorListener(new ErrorListenerWrapper(listener));
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        this.player.setOnInfoListener(new InfoListenerWrapper(listener));
    }

    /**
     * The surface is stored as well so resetVideo can restart the stream on it.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
        this.player.setSurface(surface);
    }

    /**
     * Resets only the player; the timer, retry count and flags keep their values.
     */
    public void reset() {
        this.player.reset();
    }

    public void native_profileBegin(String s){
        IjkMediaPlayer.native_profileBegin(s);
    }

    public void setOption(int category, String name, String value){
        this.player.setOption(category,name,value);
    }
    public void setOption(int category, String name, long value){
        this.player.setOption(category,name,value);
    }
    public void setVolume(float leftVol, float rightVol){this.player.setVolume(leftVol,rightVol);}

    public void setDataSource(String path) throws IOException{
        this.player.setDataSource(path);
    }

    public boolean isPlaying(){
        return this.player.isPlaying();
    }

    /**
     * Stops the timer before releasing the player. It then puts the retry count back to 0 and
     * drops any pending delayed reset.
     */
    public void release() {
        stopSpeedControl();
        this.player.release();
        this.errorRetryCount = 0;
        this.handler.removeMessages(1);
    }

    public int getVideoWidth(){
        return this.player.getVideoWidth();
    }
    public int getVideoHeight(){
        return this.player.getVideoHeight();
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        this.player.setOnVideoSizeChangedListener(listener);
    }

    /**
     * Checks name resolution in the background and reloads only if the lookup succeeds and the
     * network is still available afterwards. It holds the application context rather than the one
     * passed in.
     */
    private class DnsCheckTask extends AsyncTask<Void, Void, Boolean> {

        private Context appContext;

        public DnsCheckTask(Context context) {
            appContext = context.getApplicationContext();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (aBoolean && NetworkUtils.isNetworkAvailable(appContext)) {
                resetVideo();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            DnsQueryServer dnsQueryServer = DnsQueryServer.create(appContext);
            // Resolves with a 3000 timeout; the boolean result decides whether onPostExecute
            // reloads.
            return dnsQueryServer.resolve("www.video-sdk.example", 3000);
        }
    }

    private class PreparedListenerWrapper implements  IMediaPlayer.OnPreparedListener{

        private IMediaPlayer.OnPreparedListener listener;

        PreparedListenerWrapper(IMediaPlayer.OnPreparedListener listener){
            this.listener = listener;
        }

        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {
            // prepare接口回调后置为true
            prepared=true;
            // The wrapped listener is called directly, so the listener given to
            // setOnPreparedListener must not be null.
            listener.onPrepared(iMediaPlayer);
            // The reports run on the pool so their network calls stay off the callback thread.
            // firstPlay is checked and cleared there, so they are sent once.
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // 播放打点
                    if(firstPlay && NetworkUtils.isNetworkAvailable(context)){
                        // 登陆打点
                        Map<String, String> loginParams = new LinkedHashMap<>();
                        loginParams.put("userid", statisticsParams.get("userid"));
                        loginParams.put("roomid", statisticsParams.get("roomid"));
                        loginParams.put("liveid", statisticsParams.get("liveid"));
                        loginParams.put("upid", statisticsParams.get("upid"));
                        loginParams.put("viewerid", statisticsParams.get("viewerid"));
                        ReportHelper.sendLiveLoginReport(loginParams);

                        // 播放打点
                        Map<String, String> params = new LinkedHashMap<>();
                        params.put("userid", statisticsParams.get("userid"));
                        params.put("roomid", statisticsParams.get("roomid"));
                        params.put("liveid", statisticsParams.get("liveid"));
                        params.put("upid", statisticsParams.get("upid"));
                        params.put("viewerid", statisticsParams.get("viewerid"));
                        params.put("result", 0 + "");
                        ReportHelper.sendLivePlayReport(params);

                        firstPlay = false;
                    }
                    ThreadPoolManager.getInstance().cancel(this);
                }
            });
        }
    }

    /**
     * Records render errors, reports a failed first play when preparation fails, and schedules
     * delayed reloads before letting the caller's listener decide.
     */
    private class ErrorListenerWrapper implements IMediaPlayer.OnErrorListener{

        private IMediaPlayer.OnErrorListener listener;

        ErrorListenerWrapper(IMediaPlayer.OnErrorListener listener){
            this.listener = listener;
        }

        @Override
        public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {

            ELog.e(TAG, "Player:onPlayerError what :" + i + " extra:" + i1);

            if (context != null) {
                // -10000 is the only code handled specially here. It sets renderError, which makes
                // the timer's periodic check run a DNS check and reload until rendering starts
                // again.
                if (i == -10000) {
                    renderError = true;
                    ELog.e(TAG, "read frame error, maybe need reload video");
                    // Only an error before onPrepared, with network available, counts as a failed
                    // first play; it is reported with result 1.
                    if (NetworkUtils.isNetworkAvailable(context) && !prepared) {
                        if (firstPlay) {
                            ThreadPoolManager.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    // 登陆打点
                                    Map<String, String> loginParams = new LinkedHashMap<>();
                                    loginParams.put("userid", statisticsParams.get("userid"));
                                    loginParams.put("roomid", statisticsParams.get("roomid"));
                                    loginParams.put("liveid", statisticsParams.get("liveid"));
                                    loginParams.put("upid", statisticsParams.get("upid"));
                                    loginParams.put("viewerid", statisticsParams.get("viewerid"));
                                    ReportHelper.sendLiveLoginReport(loginParams);

                                    // 播放打点
                                    Map<String, String> params = new LinkedHashMap<>();
                                    params.put("userid", statisticsParams.get("userid"));
                                    params.put("roomid", statisticsParams.get("roomid"));
                                    params.put("liveid", statisticsParams.get("liveid"));
                                    params.put("upid", statisticsParams.get("upid"));
                                    params.put("viewerid", statisticsParams.get("viewerid"));
                                    params.put("result", 1 + "");
                                    ReportHelper.sendLivePlayReport(params);

                                    ThreadPoolManager.getInstance().cancel(this);
                                }
                            });
                            firstPlay = false;
                        }
                    }
                }
            } else {
                Log.i(TAG, "no network, not reload video");
            }

            // errorRetryCount spans all errors and is reset only by release. Errors 1 to 3 each
            // replace any pending message 1 with one due in 1000 ms and return false without
            // reaching the listener. From the fourth error on, the listener's result is returned,
            // or false if there is none.
            if (errorRetryCount < 3) {
                errorRetryCount++;
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 1000);
                return false;
            } else {
                if (listener != null) {
                    return listener.onError(iMediaPlayer, i, i1);
                } else {
                    return false;
                }
            }
        }

    }

    /**
     * Counts buffering ends and clears renderError when rendering starts, then forwards every
     * event.
     */
    private class InfoListenerWrapper implements IMediaPlayer.OnInfoListener{
        private IMediaPlayer.OnInfoListener listener;

        InfoListenerWrapper(IMediaPlayer.OnInfoListener listener){
            this.listener = listener;
        }

        @Override
        public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
            switch (i) {
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    ELog.i(TAG, "buffering start...");
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    // Each completed buffering counts as one block in the next heartbeat.
                    blockCount++;
                    ELog.i(TAG, "buffering end...");
                     break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    // Rendering again clears renderError, so the periodic check no longer triggers
                    // a reload.
                    renderError = false;
                    ELog.i(TAG, "rendering start");
                    break;
            }
            // Every event is forwarded, so the listener given to setOnInfoListener must not be
            // null.
            return listener.onInfo(iMediaPlayer, i, i1);
        }
    }
}
