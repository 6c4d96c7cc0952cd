/*
 * Wraps an IjkMediaPlayer for live playback and adds a timer that ticks about once a second to
 * send heartbeats, adjust playback speed from the audio cache and drive reconnects. start launches
 * the timer, using low-delay thresholds when the room delay time is 0; pause, stop, release and an
 * idle tick stop it. The listener wrappers keep shared flags current: prepared and firstPlay gate
 * the one-time start reports, playError keeps the timer alive after an error until rendering
 * resumes, and blockCount counts buffering ends between heartbeats. When an error persists, a
 * background DNS check decides whether resetVideo asks DWLive to restart on the current surface.
 */
package com.bokecc.sdk.mobile.live;

import android.content.Context;
import android.os.AsyncTask;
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

public class DWLivePlayer {

    private IjkMediaPlayer mediaPlayer;
    private Context context;

    public DWLivePlayer(Context context) {
        this.mediaPlayer = new IjkMediaPlayer();
        this.context = context;

        // Installs no-op listeners so the prepared, error and info wrappers are always in place
        // and the internal bookkeeping runs even if the caller never sets its own listener.
        initListeners();
    }

    public void setFirstPlay(boolean firstPlay) {
        this.firstPlay = firstPlay;
    }

    /**
     * Gates the login and play reports. Each path that sends those reports then sets the flag to
     * false, so setFirstPlay(true) arms them again.
     */
    private boolean firstPlay;
    private void initListeners(){

        // 准备完成监听
        setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
            }
        });

        // 信息监听,包括缓冲,渲染的回调
        setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {

                return false;
            }
        });

        // 错误监听
        setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                return false;
            }
        });


    }

    /**
     * Set by error -10000 and cleared when video rendering starts. While it is true, an idle tick
     * keeps the timer running so the reconnect check can still fire.
     */
    private boolean playError;

    /**
     * Counts buffering ends since the last heartbeat. It is sent as block and reset to 0 with each
     * heartbeat.
     */
    private int blockCount = 0;
    private int heartbeatCount;
    /**
     * Sum of drop-frame rate samples, one added per playing tick. The heartbeat sends it divided
     * by 10 and truncated, so a total of 25.7 is sent as vdrop 2.
     */
    private float dropFrameTotal;

    /**
     * Runs once per timer tick. While playing it counts heartbeat ticks and drop-frame samples,
     * then picks a playback speed from the audio cache length to drain backlog. When not playing
     * it stops its own timer, unless a play error waits for the reconnect check that the timer
     * carries.
     */
    private void controlSpeed(boolean lowDelay){
        if(mediaPlayer.isPlaying()){
            // With ticks about a second apart, 10 ticks is roughly ten seconds of play. Without
            // network the count keeps growing, and the heartbeat goes out on the first tick that
            // finds the network back.
            if(heartbeatCount >= 10 && NetworkUtils.isNetworkAvailable(context)){
                //发送心跳，10秒上报一次
                Map<String, String> queryMap = new LinkedHashMap<String, String>();
                // statisticsMap is read without a null check, so initStatisticsParams must have
                // run before playback reaches a heartbeat.
                queryMap.put("userid", statisticsMap.get("userid"));
                queryMap.put("roomid", statisticsMap.get("roomid"));
                queryMap.put("liveid", statisticsMap.get("liveid"));
                queryMap.put("upid", statisticsMap.get("upid"));
                queryMap.put("viewerid", statisticsMap.get("viewerid"));
                //丢帧率
                queryMap.put("vdrop", ((int) (dropFrameTotal / 10)) + "");
                //平均码率
                queryMap.put("avgbytes", "-1");
                queryMap.put("block", blockCount + "");
                ReportHelper.sendLivePlayHeartBeat(queryMap);
                blockCount = 0;
                // The count is reset to 0 and raised to 1 just below, so each later heartbeat
                // comes 10 ticks after the one before. The first heartbeat comes on the 11th tick
                // after startSpeedControl, because that method starts the count at 0.
                heartbeatCount = 0;
            }
            heartbeatCount++;
            dropFrameTotal += mediaPlayer.getDropFrameRate();
        }

        long cachedTime = mediaPlayer.getAudioCachedDuration();
        if (mediaPlayer.isPlaying()) {

            // Low-delay mode speeds up sooner: above 500 it plays at 1.2x, where normal mode waits
            // until above 2500. For example, a cache of 2000 gives 1.2x in low-delay mode but 1.0x
            // in normal mode, and 6000 gives 1.5x in both.
            if(lowDelay){
                // Above 10000 the stream is restarted, and the speed check below still runs, so
                // the same tick also sets 1.5x.
                if (cachedTime > 10000) {
                    ELog.e("DWLivePlayer", "LOWDELAY_CACHE_TIME_TOO_MUCH RELOAD VIDEO");
                    resetVideo();
                }
                if (cachedTime > 5000) {
                    // Comparing with the current speed avoids calling setSpeed on every tick while
                    // the cache stays in the same band.
                    if(mediaPlayer.getSpeed(1.0f) != 1.5f){
                        mediaPlayer.setSpeed(1.5f);
                    }
                } else if (cachedTime > 500 && cachedTime <= 5000) {
                    if(mediaPlayer.getSpeed(1.0f) != 1.2f){
                        mediaPlayer.setSpeed(1.2f);
                    }
                } else if (cachedTime <= 500) {
                    if(mediaPlayer.getSpeed(1.0f) != 1.0f){
                        mediaPlayer.setSpeed(1.0f);
                    }
                }
            }else{
                if (cachedTime > 10000) {
                    ELog.e("DWLivePlayer", "NORMAL_CACHE_TIME_TOO_MUCH RELOAD VIDEO");
                    resetVideo();
                }
                if (cachedTime > 5000) {
                    if(mediaPlayer.getSpeed(1.0f) != 1.5f){
                        mediaPlayer.setSpeed(1.5f);
                    }
                } else if (cachedTime > 2500 && cachedTime <= 5000) {
                    if(mediaPlayer.getSpeed(1.0f) != 1.2f){
                        mediaPlayer.setSpeed(1.2f);
                    }
                } else if (cachedTime <= 2500) {
                    if(mediaPlayer.getSpeed(1.0f) != 1.0f){
                        mediaPlayer.setSpeed(1.0f);
                    }
                }
            }

        } else if (!playError) {
            // Not playing and no pending error, so the task cancels its own timer. The rest of
            // this run, including the retry counter step, still finishes.
            stopSpeedControl();
        }

    }

    public void start() {
        ELog.i("DWLivePlayer", "......player start: ......");
        try {
            mediaPlayer.start();
            // Resets the retry cycle so the first reconnect check comes a full six ticks after
            // playback starts.
            retryCount = 0;
            RoomInfo roomInfo = DWLive.getInstance().getRoomInfo();
            // A room delay time of 0 selects the low-delay thresholds, and missing room info falls
            // back to normal mode. The mode is fixed for the life of the timer, because
            // startSpeedControl returns early while a timer exists.
            if (roomInfo != null && roomInfo.getDelayTime() == 0) {
                ELog.e("DWLivePlayer", "开始播放视频——低延迟模式");
                startSpeedControl(true);
            } else {
                ELog.e("DWLivePlayer", "开始播放视频——普通模式");
                startSpeedControl(false);
            }
        } catch (IllegalStateException e) {
            ELog.e("DWLivePlayer", "Catch IllegalStateException, When Call DWLivePlayer Start");
        }
    }

    public void pause() {
        try {
            mediaPlayer.pause();
            // Stopping the timer also halts heartbeats and the reconnect check until start is
            // called again.
            stopSpeedControl();
        } catch (IllegalStateException e) {
            Log.e("DWLivePlayer", "Catch IllegalStateException, When Call DWLivePlayer Pause");
        }
    }

    public void stop() {
        try {
            mediaPlayer.stop();
            stopSpeedControl();
        } catch (IllegalStateException e) {
            Log.e("DWLivePlayer", "Catch IllegalStateException, When Call DWLivePlayer Stop");
        }
    }

    private int retryCount;
    private Timer speedTimer;
    private TimerTask speedTimerTask;

    private void startSpeedControl(final boolean lowDelay) {
        // Only one timer runs at a time. A repeated start keeps the existing timer and the mode it
        // was started with.
        if (speedTimer != null) {
            return;
        }
        // Heartbeat and block counters restart with each new timer; retryCount is reset in start
        // instead.
        heartbeatCount = 0;
        blockCount = 0;
        speedTimer = new Timer("speed-control-timer");
        speedTimerTask = new TimerTask() {
            @Override
            public void run() {
                controlSpeed(lowDelay);
                // retryCount climbs from 0 to 5 over five ticks and the sixth tick runs the check.
                // With a pending error, a DNS check and possible restart therefore begins about
                // every six ticks.
                if (retryCount >= 5) {
                    if (playError) {
                        ELog.e("DWLivePlayer", "检测到播放出错且未恢复，将在检测网络状态后，尝试进行重连.");
                        new NetworkCheckTask(context).execute();
                    }
                    retryCount = 0;
                } else {
                    retryCount++;
                }
            }
        };
        // The first tick runs after 100 ms, then ticks repeat every 1000 ms with a fixed delay
        // between runs.
        speedTimer.schedule(speedTimerTask, 100, 1000);
    }

    private void stopSpeedControl() {
        // Nulling both fields lets the next startSpeedControl build a new timer, since a cancelled
        // Timer cannot be scheduled again.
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
     * The reports read the userid, roomid, liveid, upid and viewerid entries from this map.
     */
    private Map<String, String> statisticsMap;

    public void initStatisticsParams(Map<String, String> statisticsMap) {
        this.statisticsMap = statisticsMap;
    }

    private void resetVideo() {
        Log.e("DWLivePlayer", "DWLivePlayer resetVideo...");
        try {
            // Without a surface the restart is skipped. Otherwise DWLive is handed the last
            // surface given to setSurface and performs the restart.
            if (surface != null) {
                DWLive.getInstance().restartVideo(surface);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DWLiveException e) {
            e.printStackTrace();
        }
    }

    public void prepareAsync() throws IllegalStateException {
        // Cleared before each prepare so an error that arrives before onPrepared counts as a
        // failed first play.
        prepared = false;
        mediaPlayer.prepareAsync();
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        // The caller's listener is wrapped so internal flags update before it runs. Setting a new
        // listener replaces the whole wrapper.
        mediaPlayer.setOnPreparedListener(new PreparedListenerWrapper(listener));
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mediaPlayer.setOnErrorListener(new ErrorListenerWrapper(listener));
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        mediaPlayer.setOnInfoListener(new InfoListenerWrapper(listener));
    }

    /**
     * Kept so resetVideo can restart playback on the same surface.
     */
    private Surface surface;

    public void setSurface(Surface surface) {
        this.surface = surface;
        mediaPlayer.setSurface(surface);
    }

    public void reset() {
        mediaPlayer.reset();
    }

    public void native_profileBegin(String libName) {
        IjkMediaPlayer.native_profileBegin(libName);
    }

    public void setOption(int category, String name, String value) {
        mediaPlayer.setOption(category, name, value);
    }

    public void setOption(int category, String name, long value) {
        mediaPlayer.setOption(category, name, value);
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mediaPlayer.setVolume(leftVolume, rightVolume);
    }

    public void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void release() {
        // The timer is stopped first so no tick calls into the released player.
        stopSpeedControl();
        mediaPlayer.release();
    }

    public int getVideoWidth(){
        return mediaPlayer.getVideoWidth();
    }
    public int getVideoHeight(){
        return mediaPlayer.getVideoHeight();
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener) {
        // Not wrapped, so no internal state depends on size changes.
        mediaPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
    }

    private boolean prepared;
    private class PreparedListenerWrapper implements IMediaPlayer.OnPreparedListener {

        private IMediaPlayer.OnPreparedListener mOnPreparedListener;

        PreparedListenerWrapper(IMediaPlayer.OnPreparedListener listener) {
            mOnPreparedListener = listener;
        }

        @Override
        public void onPrepared(final IMediaPlayer mp) {
            // Set before the caller's listener runs. The error wrapper uses this flag to tell
            // failures before preparation from failures after it.
            prepared = true;
            mOnPreparedListener.onPrepared(mp);
            // The reports are sent off the callback thread, and the play report carries result 0
            // here. firstPlay is cleared only after both reports are sent, and only when the
            // network was available, so a first play without network stays marked as first.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 第一次播放时才上行开始播放、首次播放上报
                    if(firstPlay && NetworkUtils.isNetworkAvailable(context)){
                        Map<String, String> loginQueryMap = new LinkedHashMap<String, String>();
                        loginQueryMap.put("userid", statisticsMap.get("userid"));
                        loginQueryMap.put("roomid", statisticsMap.get("roomid"));
                        loginQueryMap.put("liveid", statisticsMap.get("liveid"));
                        loginQueryMap.put("upid", statisticsMap.get("upid"));
                        loginQueryMap.put("viewerid", statisticsMap.get("viewerid"));
                        ReportHelper.sendLiveLoginReport(loginQueryMap);
                        Map<String, String> liveQueryMap = new LinkedHashMap<String, String>();
                        liveQueryMap.put("userid", statisticsMap.get("userid"));
                        liveQueryMap.put("roomid", statisticsMap.get("roomid"));
                        liveQueryMap.put("liveid", statisticsMap.get("liveid"));
                        liveQueryMap.put("upid", statisticsMap.get("upid"));
                        liveQueryMap.put("viewerid", statisticsMap.get("viewerid"));
                        liveQueryMap.put("result", "0");
                        ReportHelper.sendLivePlayReport(liveQueryMap);
                        firstPlay = false;
                    }
                }
            }).start();
        }
    }

    private class ErrorListenerWrapper implements IMediaPlayer.OnErrorListener {

        private IMediaPlayer.OnErrorListener mOnErrorListener;

        ErrorListenerWrapper(IMediaPlayer.OnErrorListener listener) {
            mOnErrorListener = listener;
        }

        @Override
        public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
            ELog.e("DWLivePlayer", "Player:onPlayerError what :" + what + " extra:" + extra);
            if (context != null) {
                // Only error code -10000 changes any state; every other code is logged and passed
                // through.
                if (what == -10000) {
                    playError = true;     // 心跳周期检测到错误且未恢复,将进行重连
                    ELog.e("DWLivePlayer", "read frame error, maybe need reload video");
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        // 如果在没有准备好前出错,则表示首次播放未进行首次播放上报与开始播放上报
                        if (!prepared && firstPlay) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Map<String, String> loginQueryMap = new LinkedHashMap<String, String>();
                                    loginQueryMap.put("userid", statisticsMap.get("userid"));
                                    loginQueryMap.put("roomid", statisticsMap.get("roomid"));
                                    loginQueryMap.put("liveid", statisticsMap.get("liveid"));
                                    loginQueryMap.put("upid", statisticsMap.get("upid"));
                                    loginQueryMap.put("viewerid", statisticsMap.get("viewerid"));
                                    ReportHelper.sendLiveLoginReport(loginQueryMap);
                                    Map<String, String> queryMap = new LinkedHashMap<String, String>();
                                    queryMap.put("userid", statisticsMap.get("userid"));
                                    queryMap.put("roomid", statisticsMap.get("roomid"));
                                    queryMap.put("liveid", statisticsMap.get("liveid"));
                                    queryMap.put("upid", statisticsMap.get("upid"));
                                    queryMap.put("viewerid", statisticsMap.get("viewerid"));
                                    queryMap.put("result", "1");
                                    ReportHelper.sendLivePlayReport(queryMap);
                                }
                            }).start();
                            firstPlay = false;
                        }
                    }
                }
            } else {
                Log.i("DWLivePlayer", "no network, not reload video");
            }
            // The caller's listener decides the return value for every error code.
            return mOnErrorListener.onError(iMediaPlayer, what, extra);
        }
    }

    private class InfoListenerWrapper implements IMediaPlayer.OnInfoListener {
        private IMediaPlayer.OnInfoListener mOnInfoListener;

        InfoListenerWrapper(IMediaPlayer.OnInfoListener listener) {
            mOnInfoListener = listener;
        }

        @Override
        public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {

            switch (what) {
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    // This is the only place playError is cleared, so the timer's reconnect checks
                    // go on until frames render again.
                    playError = false;   // 开始渲染,说明已从出错中恢复
                    ELog.i("DWLivePlayer", "rendering start");

                    break;

                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    ELog.i("DWLivePlayer", "buffering start...");
                    break;

                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    // Counted when buffering ends, so buffering still in progress at heartbeat
                    // time is counted in the next report.
                    blockCount++;
                    ELog.i("DWLivePlayer", "buffering end...");
                    break;
            }
            return mOnInfoListener.onInfo(iMediaPlayer, what, extra);
        }
    }

    private class NetworkCheckTask extends AsyncTask<Void, Void, Boolean>{

        private Context context;

        public NetworkCheckTask(Context c){
            // Keeps only the application context, so the task holds no Activity.
            this.context = c.getApplicationContext();
        }

        protected void handleResult(Boolean result){
            // Restarts only when the DNS lookup succeeded and the network is still available. This
            // runs on the main thread through onPostExecute.
            if(result && NetworkUtils.isNetworkAvailable(context)){
                resetVideo();
            }
        }

        protected Boolean resolveHost(Void... voids){
            // Resolves a fixed host with 3000 as the timeout argument, off the main thread.
            // Success of the lookup is taken to mean the network is usable.
            return DnsQueryServer.create(context).resolve("www.video-platform.example", 3000);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            handleResult(aBoolean);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return resolveHost(voids);
        }
    }

}
