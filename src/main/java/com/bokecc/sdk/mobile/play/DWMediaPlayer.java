/*
 * Plays on-demand video through the platform MediaPlayer. Given a video id, user id, key and
 * verification code, a background PlayInfoLoader fetches play info over HTTP, fills audio and
 * video quality maps, picks a copy URL and only then sets the data source and prepares. Offline
 * files skip the network; encrypted local files go through a loopback DRM proxy on drmServerPort.
 * Every platform listener is wrapped by a forwarder that updates shared counters and sends
 * analytics before calling the app's listener: query-string reports, a 10 s periodic report, a
 * heartbeat log, and played/paused second counters. Call setVideoPlayInfo or setOfflineVideoPath,
 * then prepare or prepareAsync; stop and release shut the timers down.
 */
package com.bokecc.sdk.mobile.play;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.bokecc.common.application.ApplicationData;
import com.bokecc.common.log.CCLogManager;
import com.bokecc.sdk.mobile.exception.ErrorCode;
import com.bokecc.sdk.mobile.exception.HuodeException;
import com.bokecc.sdk.mobile.util.HttpUtil;
import com.bokecc.sdk.mobile.util.SSLClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields are read and written from several threads: the caller's thread, the loader thread,
 * platform callback threads, and the Timer threads of the periodic report, the drag report, the
 * play-time counter and the heartbeat.
 */
public class DWMediaPlayer extends MediaPlayer {

    // region analytics fields
    private Timer timer;
    /**
     * The periodic stage-77 task currently scheduled on timer. It is replaced on each
     * startPeriodicReport so at most one runs at a time.
     */
    private TimerTask reportTask;
    /**
     * Set by pause and pauseWithoutAnalyse. The next start clears it and sends the stage-35 resume
     * report, so a pause made without analytics is still followed by a resume report.
     */
    private boolean paused;
    /**
     * True from onPrepared until clearMediaData. It gates getPlayInfo, the play-time counters and
     * how much position detail reportPlayError sends.
     */
    private boolean prepared;
    /**
     * Selects the live variants in the reports: a fixed 10000 ms load window instead of duration
     * times bufferPercent, video_size -1, and no HEAD request for the content length.
     */
    private boolean isLiveStream;
    /**
     * Boxed so that null can mean no buffering start has been seen since the last prepareAsync,
     * which resets it. reportStall runs only after both ends are non-null.
     */
    private Long bufferStartTime;
    private Long bufferEndTime;
    private long seekRequestTime;
    /**
     * The position before and the target of the last seekTo, sent by reportLoadRange. At each
     * buffering start the target also becomes loadStartPosition.
     */
    private long seekFromPosition;
    private long seekToPosition;
    /**
     * When the last seek completed. A buffering start within 1000 ms of this counts as seek
     * buffering rather than a stall. It starts at 0, so buffering before any seek counts as a
     * stall.
     */
    private long seekCompleteTime;
    private int bufferCount;
    /**
     * Counts buffering starts that are not caused by a seek since setVideoPlayInfo. Only the 1st
     * and the 3rd send a playlog action (1 and 3).
     */
    private int stallCount;
    private ErrorForwarder errorForwarder;
    /**
     * The URL chosen by selectQuality, after the https rewrite and the optional urlProvider.
     * Reports send it without its query string.
     */
    private String playUrl;
    /**
     * The URL in use before a definition switch. selectQuality saves it only while retryingPlay is
     * set, so reportSourceChange can send the old and the new URL.
     */
    private String previousPlayUrl;
    /**
     * Created lazily by getId and then reused for every playlog report from this player instance.
     */
    private String sessionId;
    /**
     * Set only in prepareAsync. It is the base for ready_time in the stage 10 and 31 reports and
     * for the time field of the first-buffer report.
     */
    private long prepareStartTime;
    private long requestStartTime;
    private long responseTime;
    private long readyTime;
    /**
     * Server time minus device time, measured before each play-info request and added to every
     * report timestamp.
     */
    private long serverTimeOffset;
    /**
     * Response length from the HEAD request in fetchContentLength, written later on another
     * thread, so reports sent before it returns see the previous value.
     */
    private int contentLength;
    /**
     * Latest 0–100 value from onBufferingUpdate. Multiplied by duration or contentLength, it
     * estimates how much has loaded.
     */
    private int bufferPercent;
    /**
     * Length in ms, read once in onPrepared. Reports sent before the first prepare see 0.
     */
    private int duration;
    /**
     * Seek target captured at the latest buffering start. It is the load start in the load-range
     * and end reports and the base of the live 10000 ms window.
     */
    private long loadStartPosition;
    /**
     * True while a definition switch re-prepares. While it is set, the play-start report, the
     * finish and end reports and the error reports are skipped, and selectQuality reports a source
     * change. onPrepared clears it.
     */
    private boolean retryingPlay;
    /**
     * When true, the query-string reports, the periodic report, the heartbeat and the business log
     * return before sending anything.
     */
    private boolean localPlayback;
    /**
     * Once set by the first stage-34 report, later error reports from this player are skipped.
     */
    private boolean errorReported;
    /**
     * Kill switch checked first by each query-string report and by the periodic report.
     */
    private boolean analyticsDisabled;
    /**
     * Whole seconds counted by PlayTimeTask while prepared, split by whether isPlaying was true at
     * each tick.
     */
    private int playedTime;
    private int pausedTime;
    private Timer playTimer;
    private PlayTimeTask playTimeTask;
    /**
     * Cached SHA-1 of the device serial number, computed once by getUvid.
     */
    private String uvid;
    // endregion

    private final String expressBaseUrl = "https://express.play.bokecc.com";
    /**
     * When set, directUrl is played as is, with no quality selection, and getDefinitions reports a
     * single normal definition. fetchPlayInfo clears it on every fetch.
     */
    private boolean directPlay;
    private String directUrl;
    private final int APP_STATUS_PUBLISH = 2;
    private final int APP_STATUS_DELETE = 6;
    public static final Integer NORMAL_DEFINITION = 10;
    public static final Integer HIGH_DEFINITION = 20;
    private String videoId;
    private String userId;
    private String apiKey;
    private String verificationCode;
    private Context context;
    private PlayInfo playInfo;
    /**
     * Chooses between super.prepareAsync and the blocking super.prepare inside
     * setDataSourceAndPrepare, which usually runs on the loader thread rather than the caller's.
     */
    private boolean asyncPrepare = false;
    /**
     * Quality maps keyed by quality code. A TreeMap keeps the keys ascending, so firstKey and
     * firstEntry give the lowest code, which is the fallback when the requested definition is
     * missing.
     */
    private TreeMap<Integer, PlayCopyInfo> videoDefinitions;
    private TreeMap<Integer, PlayCopyInfo> audioDefinitions;
    private OnBufferingUpdateListener bufferingListener;
    private OnCompletionListener completionListener;
    /**
     * Port of the local DRM proxy. setDataSourceInternal does nothing when it is -1.
     */
    private int drmServerPort;
    private OnInfoListener infoListener;
    private OnPreparedListener preparedListener;
    /**
     * When non-null, prepare and prepareAsync route this file or URL through the DRM proxy instead
     * of fetching play info. clearMediaData and setDefinition clear it.
     */
    private String localUrl;
    /**
     * App-chosen definition. fetchPlayInfo applies it over the server default after each fetch.
     */
    private Integer defaultDefinition;
    /**
     * Thread running the current PlayInfoLoader. prepare joins it so the synchronous path waits
     * for loading.
     */
    private Thread playThread;
    private OnSeekCompleteListener seekCompleteListener;
    /**
     * Set after a reported media error and cleared by onPrepared and setDefinition. While set,
     * completion does not send finish or end reports.
     */
    private boolean errorFlag = false;
    /**
     * Set after a reported completion. The next start or drag report sends "replay" and restarts
     * the periodic report.
     */
    private boolean finished = false;
    private OnErrorListener errorListener;
    /**
     * Receives errors raised outside the platform player, such as failed play-info requests, empty
     * copy maps and offline-file failures, each wrapped with an ErrorCode.
     */
    OnDreamWinErrorListener dreamWinErrorListener;
    /**
     * Copy key that selectQuality prefers within a definition. setBackupPlay writes it: the first
     * key for the primary copy, the second key for the backup.
     */
    private Integer priority;
    /**
     * Current loader. stop() flags it so it neither sets a data source nor reports errors after
     * the player is stopped.
     */
    private PlayInfoLoader playInfoLoader;

    /**
     * Set just before super.prepareAsync. reportPlayStart sends the time elapsed since then as
     * video_ready_time only when it is positive, so the blocking prepare path omits the field.
     */
    long videoReadyStartTime;
    /**
     * 本地DRM服务器错误码
     */
    public static final int MEDIA_ERROR_DRM_LOCAL_SERVER = -15;

    /**
     * The default listeners make each setOn...Listener override register its forwarder with the
     * platform at construction. Without them, buffering, info, seek and error callbacks would not
     * update the statistics until the app set its own listener.
     */
    public DWMediaPlayer() {
        timer = new Timer();
        initDefaultListeners();
    }

    /**
     * The callbacks are empty on purpose. The forwarders installed by the overrides do the work
     * and then call these as the app listeners.
     */
    private void initDefaultListeners() {
        setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
        setOnInfoListener(new OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });
        setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

            }
        });
        setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });
        setOnSeekCompleteListener(new OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
            }
        });
        setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            }
        });
    }

    /**
     * Cuts the query part so tokens and parameters are not reported. For example
     * "path/v.mp4?t=1&k=2" becomes "path/v.mp4", and a URL with no '?' comes back unchanged. It
     * throws on a null url.
     */
    private String stripQuery(String url) {
        if (url.contains("?")) {
            return url.substring(0, url.indexOf("?"));
        } else {
            return url;
        }
    }

    /**
     * 播放行为上报
     *
     * @param action 暂停为"pause"，恢复播放为"replay"，拖动且未缓冲完成"unbuffereddrag"，拖动且已缓冲完成"buffereddrag"，播放完成为"finish"
     */
    private void sendPlayAction(String action) {
        // Stage-less play-action report. The kill switch and local playback are checked before any
        // map is built, so offline playback sends nothing.
        if (analyticsDisabled) {
            return;
        }
        if (localPlayback) {
            return;
        }
        // LinkedHashMap keeps the keys in insertion order for the query-string builder.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("uid", userId);
        params.put("", videoId);
        params.put("action", action);
        // Every report carries a device timestamp corrected by serverTimeOffset and a random
        // number, built fresh per call.
        params.put("data", timestampWithOffset());
        params.put("random", randomNumber());
        params.put("terminal_type", "10");
        String url = "https://m-click.bokecc.com/flash/playaction?"
                + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * 首次缓冲完成上报
     */
    private void reportFirstBufferFull() {
        // Sent once the first frame renders. It is skipped for local and live playback, and also
        // when the estimated buffered size is zero, for example when bufferPercent is still 0.
        if (analyticsDisabled) {
            return;
        }
        if (localPlayback || isLiveStream) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("uid", userId);
        params.put("", videoId);
        // Time from prepareAsync to the first rendered frame, in ms.
        params.put("time", (System.currentTimeMillis() - prepareStartTime) + "");
        long bufferedSize =getBufferedSize();
        if(bufferedSize == 0){
            return;
        }
        params.put("bufferedsize", getBufferedSize() + "");
        params.put("duration", duration + "");
        params.put("group", "1000");
        params.put("domain", "https://union.bokecc.com");
        params.put("data", timestampWithOffset());
        params.put("random", randomNumber());
        params.put("terminal_type", "10");
        String url = "https://m-click.bokecc.com/flash/firstbufferfull?"
                + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    private long getBufferedSize() {
        // Estimated buffered bytes. The cast to long happens before the multiply, so a
        // 50,000,000-byte file at 60% gives 3,000,000,000 / 100 = 30,000,000 without the int
        // overflow that 50,000,000 × 60 would cause.
        return (long) contentLength * bufferPercent / 100;
    }

    /**
     * 点播播放详细行为上报，其中第一次首帧渲染的action 为0
     *
     * @param action action定义 0 - 第一次首帧渲染 1 - 第一次卡顿 2 - 播放error 3 - 第三次卡顿
     * @param errorCode 错误码
     */
    private void reportPlayLog(int action,Integer errorCode) {
        // Detailed playlog report. Action 0 is the first rendered frame, 1 and 3 are the first and
        // third stall, and 2 is an error, which alone adds the error code and the device model. It
        // needs a playUrl, so errors before quality selection are not logged here.
        if (analyticsDisabled) {
            return;
        }
        if (localPlayback || playUrl == null) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("", getId());
        params.put("VIP", "2");
        params.put("action", action + "");
        params.put("", stripQuery(playUrl));
        // Live streams send a 1/0 status from mapBufferStatus. On-demand streams send
        // bufferPercentFor, a count of 5-second blocks.
        if (isLiveStream) {
            params.put("bufferPercent", mapBufferStatus(action) + "");
        } else {
            params.put("bufferPercent", bufferPercentFor(action) + "");
        }
        params.put("userID", userId);
        params.put("videoID", videoId);
        params.put("status", "2");
        params.put("data", timestampWithOffset());
        params.put("random", randomNumber());
        params.put("terminal_type", "10");
        if (action == 2) {
            params.put("errorCode", String.valueOf(errorCode));
            params.put("phoneInfo", android.os.Build.MODEL);
        }
        String url = "https://m-click.bokecc.com/playlog.php?"
                + HttpUtil.createQueryString(params);

        HttpUtil.sendAnalyse(url);
    }

    /**
     * Returns 1 only for action 0, the first frame. Every other action, known or not, maps to 0.
     */
    private int mapBufferStatus(int action) {
        switch (action) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 0;
            case 3:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * For action 0 it returns the buffered length counted in 5000 ms blocks: a 120000 ms video at
     * 25% gives 30000 / 5000 = 6.0. The float cast keeps the fraction; other actions give 0.
     */
    private float bufferPercentFor(int action) {
        switch (action) {
            case 0:
                return ((float) duration * bufferPercent / 100) / 5000;
            case 1:
                return 0;
            case 2:
                return 0;
            case 3:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * 上报视频状态（播放请求结果）
     *
     * @param videoStatus 状态码
     * @param upid 视频的upid
     */
    private void reportVideoStatus(int videoStatus, String upid) {
        // Stage-10 result of the play-info request. Status 0 sends success; anything else sends
        // failure plus a reason from mapErrorCode. pi_time is the request round trip and
        // ready_time runs from prepareAsync to the response.
        if (analyticsDisabled) {
            return;
        }
        if (localPlayback) {
            return;
        }
        int stage = 10;
        Map<String, String> params = new LinkedHashMap<>();
        params.put("stage", stage + "");
        params.put("upid", upid);
        params.put("userid", userId);
        params.put("videoid", videoId);
        if (videoStatus == 0) {
            params.put("status", "1");
        } else {
            params.put("status", "0");
            params.put("reason", mapErrorCode(videoStatus) + "");
        }
        params.put("", HttpUtil.SDK_VERSION);
        params.put("pl_time", "1");
        params.put("pi_time", (responseTime - requestStartTime) + "");
        params.put("uvid", getUvid());
        params.put("ready_time", (responseTime - prepareStartTime) + "");
        params.put("time", timestampWithOffset());
        params.put("random", randomNumber());
        params.put("terminal_type", "10");
        String url = "https://m-flare.bokecc.com/flash/playlog?"
                + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * Folds play-info status codes into report reasons, for example 2 or 10 → 113, 6 or 11 → 114,
     * 7 → 115, 121 stays 121, and any other code, including the 120 sent for a rejected request, →
     * 120.
     */
    private int mapErrorCode(int status) {
        switch (status) {
            case 2:
                return 113;
            case 10:
                return 113;
            case 6:
                return 114;
            case 11:
                return 114;
            case 7:
                return 115;
            case 121:
                return 121;
            default:
                return 120;
        }
    }

    /**
     * 点播播放上报
     */
    private void reportPlayStart() {
        // Stage-31 play-start report, sent from onPrepared unless a definition switch is
        // re-preparing.
        int stage = 31;
        if (analyticsDisabled) {
            return;
        }
        if (localPlayback) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("stage", stage + "");
        if (playInfo == null) {
            params.put("upid", "");
        } else {
            params.put("upid", playInfo.getUpid());
        }
        params.put("userid", userId);
        params.put("videoid", videoId);
        params.put("play_url", stripQuery(playUrl));
        // getCurrentPosition can throw IllegalStateException in invalid player states. The whole
        // report is then dropped rather than sent without a position.
        try {
            params.put("play_position", getCurrentPosition() + "");
        } catch (Exception e) {
            Log.e("sdk", stage + e.getMessage());
            return;
        }
        if (isLiveStream) {
            params.put("load_start_point", "0");
            params.put("load_end_point", "10000");
        } else {
            params.put("load_start_point", "0");
            // The loaded range is estimated as a share of the duration: 90000 ms at 40% gives
            // 36000. Integer division truncates.
            params.put("load_end_point", (duration * bufferPercent / 100) + "");
        }
        params.put("pre_adduration", "0");
        params.put("group_test_count", "1");
        params.put("total_test_time", "1");
        params.put("video_duration", duration + "");
        if (isLiveStream) {
            params.put("video_size", "-1");
        } else {
            params.put("video_size", contentLength + "");
        }
        params.put("page_url", "https://union.bokecc.com");
        params.put("uvid", getUvid());
        params.put("ready_time", (readyTime - prepareStartTime) + "");
        params.put("time", timestampWithOffset());
        params.put("random", randomNumber());
        params.put("terminal_type", "10");
        // videoReadyStartTime is only set on the async prepare path, so after a blocking prepare
        // these two fields are absent.
        if (videoReadyStartTime > 0) {
            params.put("video_ready_time", String.valueOf(System.currentTimeMillis() - videoReadyStartTime));
            params.put("player_type", "0");
        }
        params.put("custom_id", customId);
        String url = "https://m-flare.bokecc.com/flash/playlog?"
                + HttpUtil.createQueryString(params,true);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * 拖动缓冲完成上报
     */
    private void reportSeek() {
        // Stage 32. It runs from the info forwarder when buffering starts more than 1 s after the
        // last seek completed, so it marks the start of a stall at the current position.
        int stage = 32;
        if (analyticsDisabled) {
            return;
        }
        if (localPlayback) {
            return;
        }
        long position = 0;
        try {
            position = getCurrentPosition();
        } catch (Exception e) {
            Log.e("sdk", stage + e.getMessage());
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("stage", stage + "");
        if (playInfo == null) {
            params.put("upid", "");
        } else {
            params.put("upid", playInfo.getUpid());
        }
        params.put("userid", userId);
        params.put("videoid", videoId);
        params.put("play_url", stripQuery(playUrl));
        params.put("play_position", position + "");
        params.put("load_start_point", position + "");
        if (isLiveStream) {
            params.put("load_end_point", position + "");
        } else {
            params.put("load_end_point", (duration * bufferPercent / 100) + "");
        }
        params.put("buffer_left", "0");
        params.put("time", timestampWithOffset());
        params.put("random", randomNumber());
        params.put("terminal_type", "10");
        String url = "https://m-flare.bokecc.com/flash/playlog?"
                + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * 解码缓冲完成上报
     */
    private void reportStall() {
        // Stage 33, sent when a non-seek buffering period ends. The duration check also keeps the
        // on-demand buffered_size division below from dividing by zero.
        int stage = 33;
        if (analyticsDisabled) {
            return;
        }




        if (localPlayback || duration == 0) {
            return;
        }
        int position = 0;
        try {
            position = getCurrentPosition();
        } catch (Exception e) {
            Log.e("sdk", stage + e.getMessage());
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("stage", stage + "");
        if (playInfo == null) {
            params.put("upid", "");
        } else {
            params.put("upid", playInfo.getUpid());
        }
        params.put("userid", userId);
        params.put("videoid", videoId);
        params.put("play_url", stripQuery(playUrl) + "");
        params.put("play_position", position + "");
        if (isLiveStream) {
            params.put("load_start_point", position + "");
            // The live load window is 10000 ms from loadStartPosition, capped at the duration. A
            // start of 55000 in a 60000 ms stream gives 65000, capped to 60000.
            long mLoadEndPoint = loadStartPosition + 10000;
            if ((loadStartPosition + 10000) > duration) {
                mLoadEndPoint = duration;
            }
            params.put("load_end_point", mLoadEndPoint + "");
            params.put("buffered_size", "-1");
        } else {
            params.put("load_start_point", position + "");
            params.put("load_end_point", (duration * bufferPercent / 100) + "");
            params.put("buffered_size", contentLength * 5000 / duration + "");
        }

        // Length of the buffering period just ended. Both boxed times are non-null here, because
        // the info forwarder calls this only after checking the start and setting the end.
        params.put("buffered_time", bufferEndTime - bufferStartTime + "");
        params.put("time", timestampWithOffset());
        params.put("random", randomNumber());
        params.put("terminal_type", "10");
        String url = "https://m-flare.bokecc.com/flash/playlog?"
                + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * 播放错误上报
     */
    private void reportPlayError(int errorCode) {
        // Stage 34, sent at most once per player. Before the first prepare it sends status 1 with
        // zero positions; after prepare it sends status 2 with the real position and loaded range.
        int stage = 34;
        if (analyticsDisabled) {
            return;
        }
        if (localPlayback || playUrl == null) {
            return;
        }
        if (errorReported) {
            return;
        }
        // The flag is set before the position read, so even when that read fails and the report is
        // dropped, no later error is reported.
        errorReported = true;
        int position = 0;
        try {
            position = getCurrentPosition();
        } catch (Exception e) {
            Log.e("sdk", stage + e.getMessage());
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("stage", stage + "");
        if (playInfo == null) {
            params.put("upid", "");
        } else {
            params.put("upid", playInfo.getUpid() + "");
        }
        params.put("userid", userId);
        params.put("videoid", videoId);
        if (prepared) {
            params.put("play_url", stripQuery(playUrl) + "");
            params.put("play_position", position + "");
            if (isLiveStream) {
                params.put("load_start_point", position + "");
                params.put("load_end_point", position + "");
            } else {
                params.put("load_start_point", position + "");
                params.put("load_end_point", (duration * bufferPercent / 100) + "");
            }
            params.put("status", "2");
        } else {
            params.put("play_url", stripQuery(playUrl) + "");
            params.put("play_position", "0");
            params.put("load_start_point", "0");
            params.put("load_end_point", "0");
            params.put("status", "1");
        }
        params.put("time", timestampWithOffset());
        params.put("random", randomNumber());
        params.put("terminal_type", "10");
        params.put("err_code", String.valueOf(errorCode));
        String url = "https://m-flare.bokecc.com/flash/playlog?"
                + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);

    }

    /**
     * 播放方式上报
     *
     * @param type 暂停后恢复播报上报方式计数，暂停为 0，恢复播放为 1
     */
    private void reportPlayType(int type) {
        // Stage 35, called with 0 from pause and with 1 from start after a pause.
        int stage = 35;
        if (analyticsDisabled) {
            return;
        }
        if (localPlayback) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("stage", stage + "");
        if (playInfo == null) {
            params.put("upid", "");
        } else {
            params.put("upid", playInfo.getUpid());
        }
        params.put("userid", userId);
        params.put("videoid", videoId);
        params.put("type", type + "");
        params.put("time", timestampWithOffset());
        params.put("random", randomNumber());
        params.put("terminal_type", "10");
        String url = "https://m-flare.bokecc.com/flash/playlog?"
                + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * 加载片段上报
     */
    private void reportLoadRange() {
        // Stage 36, sent 900 ms after a seek completes with the seek's start and end positions and
        // the loaded range at the latest buffering start.
        int stage = 36;
        if (analyticsDisabled) {
            return;
        }
        if (localPlayback) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("stage", stage + "");
        if (playInfo == null) {
            params.put("upid", "");
        } else {
            params.put("upid", playInfo.getUpid());
        }
        params.put("userid", userId);
        params.put("videoid", videoId);
        params.put("start_position", seekFromPosition + "");
        params.put("end_position", seekToPosition + "");
        params.put("load_start_point", loadStartPosition + "");
        if (isLiveStream) {
            long mLoadEndPoint = loadStartPosition + 10000;
            if ((loadStartPosition + 10000) > duration) {
                mLoadEndPoint = duration;
            }
            params.put("load_end_point", mLoadEndPoint + "");
        } else {
            params.put("load_end_point", (duration * bufferPercent / 100) + "");
        }
        params.put("time", timestampWithOffset());
        params.put("random", randomNumber());
        params.put("terminal_type", "10");
        String url = "https://m-flare.bokecc.com/flash/playlog?"
                + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * 视频源切换上报
     */
    private void reportSourceChange() {
        // Stage 37, called only from selectQuality during a definition switch, after
        // previousPlayUrl has been saved. stripQuery throws if no earlier URL exists.
        int stage = 37;
        if (analyticsDisabled) {
            return;
        }
        if (localPlayback) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("stage", stage + "");
        if (playInfo == null) {
            params.put("upid", "");
        } else {
            params.put("upid", playInfo.getUpid());
        }
        params.put("userid", userId);
        params.put("videoid", videoId);
        params.put("source_url", stripQuery(previousPlayUrl));
        params.put("destination_url", stripQuery(playUrl));
        params.put("time", timestampWithOffset());
        params.put("random", randomNumber());
        params.put("terminal_type", "10");
        String url = "https://m-flare.bokecc.com/flash/playlog?"
                + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * 播放结束上报
     */
    private void reportPlayEnd() {
        // Stage 40, sent from the completion forwarder when playback finishes normally. It needs a
        // playUrl.
        int stage = 40;
        if (analyticsDisabled) {
            return;
        }
        if (localPlayback || playUrl == null) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("stage", stage + "");
        if (playInfo == null) {
            params.put("upid", "");
        } else {
            params.put("upid", playInfo.getUpid());
        }
        params.put("userid", userId);
        params.put("videoid", videoId);
        params.put("play_url", stripQuery(playUrl));
        try {
            params.put("play_position", getCurrentPosition() + "");
        } catch (Exception e) {
            Log.e("sdk", stage + e.getMessage());
            return;
        }
        params.put("load_start_point", loadStartPosition + "");
        if (isLiveStream) {
            // The live window starts at the current position if it is non-zero, otherwise at
            // loadStartPosition. This second position read is outside the try above.
            long current_position = getCurrentPosition();
            long mLoadEndPoint = 0;
            if (current_position != 0) {
                mLoadEndPoint = current_position + 10000;
            } else {
                mLoadEndPoint = loadStartPosition + 10000;
            }
            // 防止负载终点的进度超过视频的总进度
            if (mLoadEndPoint > duration) {
                mLoadEndPoint = duration;
            }
            params.put("load_end_point", mLoadEndPoint + "");
        } else {
            params.put("load_end_point", (duration * bufferPercent / 100) + "");
        }
        params.put("video_duration", duration + "");
        params.put("retry", "0");
        params.put("time", timestampWithOffset());
        params.put("random", randomNumber());
        params.put("terminal_type", "10");
        String url = "https://m-flare.bokecc.com/flash/playlog?"
                + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * 定期上报
     */
    private void reportPeriodic() {
        // Stage 77, run every 10 s on the timer thread. Everything sits in a try because an
        // exception escaping a TimerTask ends the Timer thread and with it every later task on
        // that timer.
        int stage = 77;
        if (analyticsDisabled) {
            return;
        }
        try {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("stage", stage + "");
            if (playInfo == null) {
                params.put("upid", "");
            } else {
                params.put("upid", playInfo.getUpid());
            }
            params.put("userid", userId);
            params.put("videoid", videoId);
            params.put("play_position", getCurrentPosition() + "");
            params.put("video_duration", duration + "");
            params.put("time", timestampWithOffset());
            params.put("random", randomNumber());
            params.put("terminal_type", "10");
            String url = "https://m-flare.bokecc.com/flash/playlog?"
                    + HttpUtil.createQueryString(params);
            HttpUtil.sendAnalyse(url);
        } catch (Exception e) {
            Log.e("sdk", stage + e.getMessage());
        }
    }

    /**
     * Local playback gets no periodic report. Cancelling the previous task first keeps one task
     * running; a delay of 0 sends the first report immediately, then one every 10000 ms.
     */
    private void startPeriodicReport() {
        if (localPlayback) {
            return;
        }
        if (reportTask != null) {
            reportTask.cancel();
        }
        reportTask = new TimerTask() {
            @Override
            public void run() {
                reportPeriodic();
            }
        };
        timer.schedule(reportTask, 0, 10000);
    }

    /**
     * Cancels only the periodic task; timer itself stays alive for the drag report.
     */
    private void stopPeriodicReport() {
        if (localPlayback) {
            return;
        }
        if (reportTask != null) {
            reportTask.cancel();
        }
    }

    private String timestampWithOffset() {
        // For example, a device clock of 1,000,000 ms and an offset of 250 ms give "1000250".
        return (System.currentTimeMillis() + serverTimeOffset) + "";
    }

    private String randomNumber() {
        // A uniform integer from 0 to 9,999,999 as a string, added to each report URL.
        return ((int) (Math.random() * (Math.pow(10, 7)))) + "";
    }

    /**
     * 生成每次播放的唯一id
     */
    private String getId() {
        // Built on first use from a fixed base-36 prefix, an underscore and a random number up to
        // 999999 in base 36, then reused by every playlog report.
        if (sessionId == null) {
            sessionId = Long.toString(11 * 3600 + 12 * 60
                    + 13, 36)
                    + "_"
                    + Long.toString(Math.round(Math.random() * 999999), 36);
        }
        return sessionId;
    }

    /**
     * 获取当前设备绑定的uvid
     */
    private String getUvid() {
        // Hashes the device serial number once. String concatenation turns a null serial into the
        // text "null", so the hash is still computed.
        if (uvid == null) {
            uvid = sha1Hex(HttpUtil.getSerialNumber() + "");
        }
        return uvid;
    }

    /**
     * 对内容进行 sha1 加密
     *
     * @param decript
     *            要加密的明文
     */
    private String sha1Hex(String decript) {
        // Each digest byte becomes two hex digits: 0x0A gives "a", is padded to "0a" and ends as
        // "0A" after the upper-casing, so the result is 40 characters. getBytes uses the platform
        // default charset, and the method returns "" if SHA-1 is unavailable.
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
            digest.update(decript.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String shaHex = Integer.toHexString(messageDigest[i] & 0xFF);
                if (shaHex.length() < 2) {
                    hexString.append(0);
                }
                hexString.append(shaHex);
            }
            return hexString.toString().toUpperCase();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Resume and replay reports go out before super.start, so they are sent even if the platform
     * call then throws.
     */
    @Override
    public void start() throws IllegalStateException {
        if (paused) {
            reportPlayType(1);
            paused = false;
        }
        resumeReplay();
        super.start();
    }

    /**
     * Runs after completion only: clears finished, restarts the periodic report stopped by the
     * completion forwarder and sends "replay". It is called both from start and from the drag
     * report.
     */
    private void resumeReplay() {
        if (finished) {
            finished = false;
            startPeriodicReport();
            sendPlayAction("replay");
        }
    }

    /**
     * The flag and the two pause reports are set before super.pause, so a pause in an invalid
     * state is still reported.
     */
    @Override
    public void pause() throws IllegalStateException {
        paused = true;
        sendPlayAction("pause");
        reportPlayType(0);
        super.pause();
    }

    /**
     * Pauses without the reports but still sets paused, so the next start sends the resume report.
     */
    public void pauseWithoutAnalyse() {
        paused = true;
        super.pause();
    }

    /**
     * If the position cannot be read, seekFromPosition keeps its previous value. The target is
     * stored before the platform seek, so the info forwarder can read it on the next buffering
     * start.
     */
    @Override
    public void seekTo(int msec) throws IllegalStateException {
        seekRequestTime = System.currentTimeMillis();
        try {
            seekFromPosition = getCurrentPosition();
        } catch (Exception e) {
        }
        seekToPosition = msec;
        super.seekTo(msec);
    }

    /**
     * Wraps the app's prepared listener and runs the start-of-playback bookkeeping before calling
     * it.
     */
    private class PreparedForwarder implements OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Disarms the backup-copy retry: only errors before the first prepare after
            // setVideoPlayInfo switch to the backup source.
            fallbackPending = false;
            prepared = true;
            finished = false;
            errorFlag = false;
            // Duration is read before the reports below, because the first-frame and play-start
            // reports use it.
            duration = getDuration();
            readyTime = System.currentTimeMillis();
            reportPlayLog(0, null);
            // A re-prepare after a definition switch is not a new play, so the start report and
            // the business "200" event are skipped and only the timers restart.
            if (!retryingPlay) {
                reportPlayStart();
                long et = System.currentTimeMillis() - requestStartTime;
                logBusiness("play", "200", cdnHost, nodeIp, 0, et, null);
            }
            retryingPlay = false;
            // Restarts the periodic report, the one-second play-time counter and the 60 s
            // heartbeat. Each start method cancels its previous task, so repeated prepares do not
            // stack them.
            startPeriodicReport();
            startPlayTimer();
            startHeartbeat();
            if (preparedListener == null) {
                return;
            }
            preparedListener.onPrepared(mp);
        }

    }

    /**
     * Each call creates a new forwarder; only the most recent app listener is called.
     */
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
        PreparedForwarder myOnPreparedListener = new PreparedForwarder();
        super.setOnPreparedListener(myOnPreparedListener);
    }

    /**
     * Wraps the app's completion listener with the finish and end reports.
     */
    private class CompletionForwarder implements OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            stopPeriodicReport();
            // With no app listener it returns before the reports and before setting finished. The
            // constructor installs an empty listener, so one is present until release clears it.
            if (completionListener == null) {
                return;
            }
            // After an error, or if completion was already handled, no finish or end report is
            // sent. finished is still set after a definition switch, even though its reports are
            // skipped.
            if (!finished && !errorFlag) {
                if (!retryingPlay) {
                    sendPlayAction("finish");
                    reportPlayEnd();
                }
                finished = true;
            }
            completionListener.onCompletion(DWMediaPlayer.this);

        }
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
        CompletionForwarder myOnCompletionListener = new CompletionForwarder();
        super.setOnCompletionListener(myOnCompletionListener);
    }

    /**
     * Stores the latest percent in bufferPercent before passing it on, so the reports see the same
     * value the app does.
     */
    private class BufferingForwarder implements OnBufferingUpdateListener {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            bufferPercent = percent;
            if (bufferingListener == null) {
                return;
            }
            bufferingListener.onBufferingUpdate(mp, percent);
        }
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingListener = listener;
        BufferingForwarder myOnBufferingUpdateListener = new BufferingForwarder();
        super.setOnBufferingUpdateListener(myOnBufferingUpdateListener);
    }

    /**
     * Pending delayed report for the latest seek. cancelDragReport drops it on a new seek or in
     * clearMediaData.
     */
    private TimerTask dragReportTask;

    /**
     * Cancelling first means rapid seeks produce one report, 900 ms after the last one completes.
     * The task sends the load range, resumes from the finished state, then picks the drag type.
     */
    private void scheduleDragReport() {
        cancelDragReport();
        dragReportTask = new TimerTask() {
            @Override
            public void run() {
                reportLoadRange();
                resumeReplay();
                long currentTime = System.currentTimeMillis();
                // The drag counts as unbuffered when buffering started within 1 s of the task
                // running. For example, a seek completing at t=0 with buffering at t=300 and the
                // task at t=900 gives |900−300| = 600 < 1000, so "unbuffereddrag".
                if (bufferStartTime != null
                        && Math.abs(currentTime - bufferStartTime) < 1000) {
                    sendPlayAction("unbuffereddrag");
                } else {
                    sendPlayAction("buffereddrag");
                }
            }
        };
        // Runs on the shared timer. After release cancels it, this schedule throws
        // IllegalStateException.
        timer.schedule(dragReportTask, 900);
    }

    private void cancelDragReport() {
        if (dragReportTask != null) {
            dragReportTask.cancel();
        }

    }

    private class SeekCompleteForwarder implements OnSeekCompleteListener {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // The report is scheduled before seekCompleteTime is updated, and the app listener is
            // called last.
            scheduleDragReport();
            seekCompleteTime = System.currentTimeMillis();
            if (seekCompleteListener == null) {
                return;
            }
            seekCompleteListener.onSeekComplete(mp);
        }
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
        SeekCompleteForwarder myOnSeekCompleteListener = new SeekCompleteForwarder();
        super.setOnSeekCompleteListener(myOnSeekCompleteListener);
    }

    /**
     * False until the first frame renders after prepareAsync, so buffering events while the player
     * is still loading do not count as stalls.
     */
    private boolean bufferingStarted = false;

    /**
     * Turns platform info events into stall statistics for the playlog reports and the heartbeat
     * before passing them to the app.
     */
    private class InfoForwarder implements OnInfoListener {
        private void handleInfo(MediaPlayer mp, int what, int extra) {
            switch (what) {
                case MEDIA_INFO_VIDEO_RENDERING_START:
                    bufferingStarted = true;
                    reportFirstBufferFull();
                    break;
                case MEDIA_INFO_BUFFERING_START:
                    if (!bufferingStarted) {
                        return;
                    }
                    // Heartbeat statistics: stalled and blockStartTime let the heartbeat count a
                    // stall still open at its tick, and blockTimes counts the stalls in the
                    // current window.
                    blockStartTime = System.currentTimeMillis();
                    stalled = true;
                    blockTimes++;
                    bufferCount++;
                    bufferStartTime = System.currentTimeMillis();
                    // The range after a seek is measured from the seek target. A later stall uses
                    // the same value if no seek happened in between.
                    loadStartPosition = seekToPosition;
                    // Seek buffering is excluded: with the seek completed at 10000, buffering at
                    // 10400 (400 ms later) is ignored, while buffering at 12000 counts as a stall
                    // and is reported.
                    if (bufferStartTime - seekCompleteTime > 1000) {
                        stallCount++;
                        reportSeek();
                        switch (stallCount) {
                            case 1:
                                reportPlayLog(1, null);
                                break;
                            case 3:
                                reportPlayLog(3, null);
                                break;

                            default:
                                break;
                        }
                    }
                    break;
                case MEDIA_INFO_BUFFERING_END:
                    if (!bufferingStarted) {
                        return;
                    }
                    stalled = false;
                    // Adds the length of the stall just ended to the heartbeat window. If a
                    // heartbeat tick fell inside the stall, blockStartTime was reset there, so
                    // only the part after the tick is added.
                    long currentBlockTime = System.currentTimeMillis() - blockStartTime;
                    blockDuration += currentBlockTime;
                    if (bufferStartTime == null) {
                        return;
                    }
                    // A second buffering end within 1000 ms of the previous one is dropped, so
                    // short bursts produce one stall report.
                    if (bufferEndTime != null
                            && (System.currentTimeMillis() - bufferEndTime) < 1000) {
                        return;
                    }
                    bufferEndTime = System.currentTimeMillis();
                    if (bufferStartTime - seekCompleteTime > 1000) {
                        reportStall();
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Internal handling runs first. Without an app listener the event is reported as unhandled
         * (false).
         */
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            handleInfo(mp, what, extra);
            if (infoListener == null) {
                return false;
            }
            return infoListener.onInfo(mp, what, extra);
        }
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
        InfoForwarder myOnInfoListener = new InfoForwarder();
        super.setOnInfoListener(myOnInfoListener);
    }

    /**
     * Records and reports errors, then on the first failure before prepare switches to the backup
     * copy.
     */
    private class ErrorForwarder implements OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (!retryingPlay) {
                // The codes listed, among them MEDIA_ERROR_DRM_LOCAL_SERVER (-15), are not sent as
                // playlog or stage-34 reports. Every other code sends both, keyed by the extra
                // value.
                switch (what) {
                    case -38:
                    case -15:
                    case -10:
                    case -11:
                    case -12:
                        break;

                    default:
                        reportPlayLog(2,extra);
                        reportPlayError(extra);
                        break;
                }
                errorFlag = true;
            }

            // fallbackPending is armed by setVideoPlayInfo and disarmed by onPrepared, so only
            // failures before playback starts reach here. For local playback, or when the backup
            // copy also failed, it logs a business "401" event and lets the app listener see the
            // error.
            if (fallbackPending) {
                if (localPlayback || backupPlay) {
                    fallbackPending = false;
                    reportMediaError(what);
                } else {
                    // The player is in its error state: back to idle before the backup source.
                    reset();
                    setBackupPlay(true);
                    // A fresh loader reuses the cached quality maps and selects the backup copy
                    // chosen by setBackupPlay(true). Returning true keeps the platform from also
                    // calling the completion listener, and the app listener is not told of this
                    // first error.
                    startPlayThread();
                    return true;
                }
            }
            if (errorListener == null) {
                return false;
            }
            return errorListener.onError(mp, what, extra);
        }

    }

    /**
     * The forwarder is kept in errorForwarder as well as registered; the app listener is called
     * from it.
     */
    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
        errorForwarder = new ErrorForwarder();
        super.setOnErrorListener(errorForwarder);
    }

    public void setOnDreamWinErrorListener(OnDreamWinErrorListener listener) {
        dreamWinErrorListener = listener;
    }

    /**
     * 获取视频名称
     */
    public String getVideoTitle() {
        // Null until a play-info fetch has completed.
        if (playInfo == null) {
            return null;
        } else {
            return playInfo.getTitle();
        }
    }

    /**
     * 获取视频状态信息
     */
    public String getVideoStatusInfo() {
        if (playInfo == null) {
            return null;
        } else {
            return playInfo.getStatusInfo();
        }
    }

    /**
     * 获取视频清晰度信息
     */
    public Map<String, Integer> getDefinitions() {
        // Maps each definition's description to its code for the app's picker. Null before play
        // info is loaded; if two codes share a description, the higher code wins because the
        // TreeMap is iterated in ascending order.
        Map<String, Integer> definitionMap = new HashMap<>();
        if (directPlay) {
            definitionMap.put("", NORMAL_DEFINITION);
        } else {
            if (videoDefinitions == null) {
                return null;
            }
            definitionMap = new HashMap<String, Integer>();
            for (Map.Entry<Integer, PlayCopyInfo> entry : videoDefinitions
                    .entrySet()) {
                definitionMap.put(entry.getValue().getDescription(),
                        entry.getKey());
            }
        }
        return definitionMap;
    }

    /**
     * @return 指定码率可用码率列表，如果没有，取第一个码率的可用码率列表,如果也没有返回null.
     */
    private java.util.List<Integer> availableDefinitions(
            TreeMap<Integer, PlayCopyInfo> mCopyMap) {
        // Returns the copy keys of the current default definition, or of the lowest definition if
        // that one is absent, in ascending order. playInfo must already be loaded; setBackupPlay
        // picks index 0 or 1 from the result.
        if (mCopyMap.containsKey(playInfo.getDefaultDefinition())) {
            return new ArrayList<>(mCopyMap.get(
                    playInfo.getDefaultDefinition()).getCopies().keySet());
        }
        PlayCopyInfo lastVideoCopy = mCopyMap.firstEntry().getValue();
        if (lastVideoCopy == null || lastVideoCopy.getCopies().isEmpty()) {
            Log.e("DWMediaPlayer", "");
            return null;
        }
        return new ArrayList<>(lastVideoCopy.getCopies().keySet());
    }

    private void setPriorityIndex(Integer nodeIndex) {
        priority = nodeIndex;
    }

    /**
     * 设置视频清晰度
     *
     * @param context
     * @param definition 视频清晰度
     * @throws IOException
     */
    public void setDefinition(Context context, int definition)
            throws IOException {
        // retryingPlay makes the re-prepare skip the start, finish and error reports and send a
        // source-change report instead. asyncPrepare makes the loader prepare asynchronously.
        retryingPlay = true;
        asyncPrepare = true;
        errorFlag = false;
        localUrl = null;
        if (directPlay) {
            setDataSourceAndPrepare(directUrl, false);
        } else {
            if (playInfo != null) {
                playInfo.setDefaultDefinition(definition);
            }
            // Resets the copy priority to the primary copy of the new definition before the loader
            // picks a URL.
            setBackupPlay(false);
            // A prepared player takes a new source only from idle.
            reset();
            // This override starts a new loader. The quality maps are still cached, so no new
            // request is made: the loader goes straight to selectQuality with the new default
            // definition.
            prepareAsync();
        }
    }

    public int getDefinitionCode() {
        if (playInfo == null) {
            return ErrorCode.PLAY_GET_DEFINITION_ERROR.Value();
        } else {
            return playInfo.getCurrentDefinition();
        }
    }


    /**
     * Three paths: a DRM-proxied local file, a plain local source when no video id was set, or the
     * network loader. In the loader case, failures reach dreamWinErrorListener rather than being
     * thrown to the caller.
     */
    @Override
    public void prepare() throws IllegalStateException, IOException {
        asyncPrepare = false;
        if (localUrl != null) {
            setDataSourceInternal(false);
        } else if (videoId == null) {
            localPlayback = true;
            Log.i("DWMediaPlayer", "local play.");
            super.prepare();
        } else {
            startPlayThread();
            // Prepared, or the error reported, before prepare returns.
            try {
                playThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }



    @Override
    public void prepareAsync() throws IllegalStateException {
        asyncPrepare = true;
        // Resetting these keeps stall statistics from the previous source from leaking into the
        // new one; stalls count again only after the first rendered frame.
        bufferingStarted = false;
        bufferStartTime = null;
        prepareStartTime = System.currentTimeMillis();
        if (localUrl != null) {
            try {
                // An IOException here is only logged; no listener is told.
                setDataSourceInternal(false);
            } catch (IOException e) {
                Log.e("DWMediaPlayer error", e.getMessage());
            }
        } else if (videoId == null) {
            localPlayback = true;
            Log.i("DWMediaPlayer", "local play.");
            super.prepareAsync();
        } else {
            startPlayThread();
        }
    }

    /**
     * 设置在线视频
     *
     * @param videoId 欲播放的视频的ID
     * @param userId 视频发布者的userId
     * @param apiKey 视频发布者的apiKey
     * @param verificationCode 用户验证身份的验证码
     * @param context 环境上下文
     */
    public void setVideoPlayInfo(String videoId, String userId, String apiKey,
                                 String verificationCode, Context context) {
        // Clearing both quality maps makes the next loader fetch play info again. initLogging
        // resets the heartbeat counters and arms the one-time backup-copy retry.
        localPlayback = false;
        this.videoId = videoId;
        this.userId = userId;
        this.apiKey = apiKey;
        this.verificationCode = verificationCode;
        this.context = context;
        videoDefinitions = null;
        audioDefinitions = null;
        stallCount = 0;
        initLogging(userId, context);
    }

    /**
     * Marks the player as local, which silences the network reports, and sets the data source
     * directly or through the DRM proxy.
     */
    public void setOfflineVideoPath(String path, Context context)
            throws IllegalArgumentException, SecurityException,
            IllegalStateException, IOException {
        localPlayback = true;
        this.context = context;
        if (path.endsWith("")) {
            super.setDataSource(path);
        } else if (path.endsWith("")) {
            super.setDataSource(path);
        } else if (path.endsWith("")) {
            super.setDataSource(path);
        } else if (path.endsWith(".pcm")) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(path);
                File file = new File(path);
                if (file.length() <= 0) {
                    super.setDataSource(path);
                } else {
                    byte[] b = new byte[3];
                    is.read(b);
                    String pcm = new String(b);
                    if ("PCM".equals(pcm)) {
                        localUrl = path;
                    } else {
                        super.setDataSource(path);
                    }
                }
            } catch (Exception e) {
                Log.e("DWMedia Player", e + "");
                if (e instanceof HuodeException) {
                    HuodeException dreamwinException = (HuodeException) e;
                    notifyPlayError(dreamwinException.getErrorCode(),
                            dreamwinException.getDetailMessage(),
                            dreamwinException.getMessage());
                    return;
                }
                notifyPlayError(ErrorCode.PLAY_OFFLINE_VIDEO_UNKNOW_ERROR,
                        HttpUtil.getDetailMessage(e), e.getLocalizedMessage());
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } else {
            Log.e("DWMediaPlayer", "");
        }
    }

    /**
     * 设置DRM服务器端口，用于播放本地加密视频
     *
     * @param drmServerPort
     */
    public void setDRMServerPort(int drmServerPort) {
        // Must be set before prepare for proxied files. -1 turns the proxy path off, and
        // setDataSourceInternal then returns without a data source.
        this.drmServerPort = drmServerPort;
    }

    /**
     * Runs a HEAD request on its own thread and does not follow redirects, so a redirect
     * response's own length is what is stored. Failures are ignored and the previous contentLength
     * stays.
     */
    private void fetchContentLength() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(playUrl);
                    HttpURLConnection urlConnection = SSLClient
                            .getUrlConnection(playUrl, url);
                    urlConnection.setRequestMethod("HEAD");
                    urlConnection.setInstanceFollowRedirects(false);
                    urlConnection.connect();
                    contentLength = urlConnection.getContentLength();
                    urlConnection.disconnect();
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    /**
     * Each call makes a new loader and thread; stop() flags only the most recent one.
     */
    private void startPlayThread() {
        playInfoLoader = new PlayInfoLoader();
        playThread = new Thread(playInfoLoader);
        playThread.start();
    }

    /**
     * 通过本地DRM服务器代理播放加密文件
     */
    private void setDataSourceInternal(boolean isStop) throws IllegalArgumentException, SecurityException,
            IllegalStateException, IOException {
        // checkDrmServer runs on its own thread and does not hold up this call. localUrl is
        // overwritten with the loopback proxy URL on drmServerPort, which carries the encoded
        // original as the url parameter, and that URL is prepared.
        if (drmServerPort == -1) {
            return;
        }
        checkDrmServer();
        localUrl = "http://127.0.0.1:".concat(drmServerPort + "/?").concat("url=").concat(HttpUtil.urlEncode(localUrl));
        setDataSourceAndPrepare(localUrl, isStop);
    }

    /**
     * Errors are dropped if no dreamWinErrorListener is set. The callback runs on the thread that
     * raised the error, usually the loader thread.
     */
    private void notifyPlayError(ErrorCode errorCode, String detailMessage, String message) {
        if (dreamWinErrorListener == null) {
            return;
        }
        dreamWinErrorListener.onPlayError(new HuodeException(errorCode, detailMessage, message));
    }

    public void setDefaultDefinition(Integer definition) {
        defaultDefinition = definition;
    }

    @Override
    public void stop() {
        // The platform stop runs first. Flagging the loader afterwards keeps it from setting a
        // data source or reporting errors, and clearMediaData stops all timers.
        super.stop();
        if (playInfoLoader != null) {
            playInfoLoader.stop();
        }
        clearMediaData();
    }

    /**
     * Shuts down every periodic task except timer itself, which stays usable. The quality maps are
     * cleared so the next prepare fetches play info again, and audioPlay returns to video.
     */
    public void clearMediaData() {
        prepared = false;
        stopPeriodicReport();
        cancelDragReport();
        stopPlayTimer();
        stopHeartbeat();
        localUrl = null;
        videoDefinitions = null;
        audioDefinitions = null;
        audioPlay = false;
    }

    public void setAntiRecordScreen(Activity activity) {
        // FLAG_SECURE
        activity.getWindow().addFlags(8192);
    }

    /**
     * Background job behind prepare and prepareAsync. It fetches play info (or reuses the cached
     * maps), checks that the chosen media mode has copies, then selects a definition and copy and
     * prepares.
     */
    private class PlayInfoLoader implements Runnable {
        private boolean stopped;

        @Override
        public void run() {
            try {
                // Both maps are null only before the first fetch or after setVideoPlayInfo or
                // clearMediaData. A definition switch or backup retry takes the else branch and
                // reuses them.
                if (videoDefinitions == null && audioDefinitions == null) {
                    Map<String, String> paramsMap = HttpUtil.buildPlayParams(
                            videoId, userId, verificationCode, context);
                    // Without an app-chosen mode, no mediatype parameter is sent and the mode
                    // defaults to VIDEO for the checks below.
                    if (mediaMode != null) {
                        paramsMap.put("mediatype", String.valueOf(mediaMode.getMode()));
                    } else {
                        mediaMode = MediaMode.VIDEO;
                    }
                    fetchPlayInfo(paramsMap, apiKey);
                    if (directPlay) {
                        setDataSourceAndPrepare(directUrl, stopped);
                        return;
                    }
                    //判断当前模式下是否有可用码率
                    switch (mediaMode) {
                        case VIDEO:
                            if (videoDefinitions.isEmpty()) {
                                throw new HuodeException(
                                        ErrorCode.VIDEO_COPY_IS_NULL,
                                        "videoCopyDemo is null", "");
                            }
                            break;
                        case AUDIO:
                            if (audioDefinitions.isEmpty()) {
                                throw new HuodeException(
                                        ErrorCode.AUDIO_COPY_IS_NULL,
                                        "audioCopyDemo is null", "");
                            }
                            break;
                        case VIDEOAUDIO:
                            if (videoDefinitions.isEmpty() && audioDefinitions.isEmpty()) {
                                throw new HuodeException(ErrorCode.COPY_IS_NULL,"copyDemo is null","");
                            }
                            break;
                        default:
                            break;
                    }

                    // Playable when play info reports normal or the status equals
                    // APP_STATUS_PUBLISH; any other status is an error.
                    if (playInfo.isNormal() || playInfo.getStatus() == APP_STATUS_PUBLISH) {
                    } else {
                        throw new HuodeException(
                                ErrorCode.PLAYINFO_STATUS_ERROR,
                                "playInfo status is error "
                                        + playInfo.isNormal(), "");
                    }
                } else {
                    notifyPlayMode();
                }

                // In VIDEOAUDIO mode the requested kind is used, with a fallback to the other map
                // when the requested one is empty.
                if (mediaMode == MediaMode.VIDEOAUDIO) {
                    if (audioPlay) {
                        if (audioDefinitions.isEmpty()) {
                            selectQuality(
                                    context,
                                    playInfo.getDefaultDefinition(),
                                    videoDefinitions);
                        } else {
                            selectQuality(
                                    context,
                                    playInfo.getDefaultDefinition(),
                                    audioDefinitions);
                        }
                    } else {
                        if (videoDefinitions.isEmpty()) {
                            selectQuality(
                                    context,
                                    playInfo.getDefaultDefinition(),
                                    audioDefinitions);
                        } else {
                            selectQuality(
                                    context,
                                    playInfo.getDefaultDefinition(),
                                    videoDefinitions);
                        }
                    }

                } else {
                    if (audioPlay) {
                        selectQuality(context,
                                playInfo.getDefaultDefinition(), audioDefinitions);
                    } else {
                        if (audioDefinitions == null || audioDefinitions.isEmpty()) {
                            selectQuality(
                                    context,
                                    playInfo.getDefaultDefinition(),
                                    videoDefinitions);
                        } else {
                            selectQuality(
                                    context,
                                    playInfo.getDefaultDefinition(),
                                    audioDefinitions);
                        }
                    }
                }
            } catch (Exception e) {
                // After stop() the error is swallowed, so a stopped player does not notify the
                // app.
                if (stopped) {
                    return;
                }
                if (e != null) {
                    Log.e("play info error", e + "");
                    if (e instanceof HuodeException) {
                        HuodeException dreamwinException = (HuodeException) e;
                        notifyPlayError(dreamwinException.getErrorCode(),
                                dreamwinException.getDetailMessage(),
                                dreamwinException.getMessage());
                    } else {
                        notifyPlayError(ErrorCode.PLAY_REQUEST_UNKNOW_ERROR,
                                HttpUtil.getDetailMessage(e),
                                e.getLocalizedMessage());
                    }
                }
            }
        }

        /**
         * Only flags the loader; it does not interrupt a request already in flight.
         */
        public void stop() {
            stopped = true;
        }

        /**
         * 通过网络获取播放信息
         *
         * @param paramsMap 请求播放信息的参数
         * @param apiKey
         * @throws HuodeException
         */
        private void fetchPlayInfo(Map<String, String> paramsMap, String apiKey)
                throws HuodeException {
            // Reads server time, then the play info. The request, the response or a failure are
            // reported (stage 10 and business events), every optional section is handed to its
            // listener, and the loaded info and quality maps are published to the player fields.
            directPlay = false;
            PlayInfo playInfo = new PlayInfo();
            TreeMap<Integer, PlayCopyInfo> videoDefinitionMap = new TreeMap<>();
            TreeMap<Integer, PlayCopyInfo> audioDefinitionMap = new TreeMap<>();

            try {

                long time = HttpUtil.getServerTime(httpsPlay);
                if (stopped) {
                    return;
                }
                // For example, a server time of 1,000,500 against a device time of 1,000,000 gives
                // an offset of 500 ms. It is measured before the request and used in every later
                // report.
                serverTimeOffset = time - System.currentTimeMillis();
                requestStartTime = System.currentTimeMillis();
                String result = HttpUtil.getResult(HttpUtil.getUrl(
                        "https://p.bokecc.com/servlet/app/playinfo", httpsPlay),
                        paramsMap, apiKey, time);
                responseTime = System.currentTimeMillis();
                // Each failure sends the stage-10 report and a business "400" event with its own
                // code (106, 107 or 108) before throwing, so the app learns of it through
                // dreamWinErrorListener.
                if (result == null) {
                    reportVideoStatus(121, "99999");
                    reportPlayInfoError(106, "");
                    throw new HuodeException(ErrorCode.PLAYINFO_RESULT_IS_NULL,
                            "playinfo result is null", "Http Connection Fail.");
                }
                JSONObject obj = new JSONObject(result);

                if (obj.isNull("response")) {
                    reportVideoStatus(121, "99999");
                    reportPlayInfoError(107, result);
                    throw new HuodeException(
                            ErrorCode.HTTP_RESPONSE_ERROR,
                            "Http Response Error. " + result,
                            "Http Response Error. " + result);
                }

                JSONObject response = obj.getJSONObject("response");
                int FAIL = 0;
                if (FAIL == response.getInt("result")) {
                    reportVideoStatus(120, "99999");
                    reportPlayInfoError(108, result);
                    throw new HuodeException(
                            ErrorCode.REQUEST_FAIL,
                            "Invalid Request. " + result,
                            "Invalid Request. " + result);
                }

                playInfo = new PlayInfo(obj);
                reportVideoStatus(playInfo.getStatus(), playInfo.getUpid());
                int originalplay = response.getJSONObject("video").optInt("originalplay");
                int videoStatus = response.getJSONObject("video").optInt("status");
                JSONArray qaArray = response.getJSONObject("video").optJSONArray("questions");

                // 视频被删除
                if (videoStatus == 6) {
                    throw new HuodeException(
                            ErrorCode.VIDEO_IS_DELETED,
                            "video is deleted",
                            "");
                }

                // The auth section is parsed only when an auth listener is set. With enable and
                // freetime both 0, an auth failure is thrown before the listener is called.
                if (response.has("authvalidate")) {
                    JSONObject authvalidate = response
                            .getJSONObject("authvalidate");
                    if (authvalidate != null) {
                        if (authMsgListener != null) {
                            int enable = authvalidate.optInt("enable");
                            int freetime = authvalidate.optInt("freetime");
                            String messaage = authvalidate
                                    .optString("message");
                            MarqueeInfo marqueeInfo = null;
                            if (authvalidate.has("marquee")) {
                                marqueeInfo = new MarqueeInfo();
                                JSONObject marquee = authvalidate
                                        .getJSONObject("marquee");
                                int loop = marquee.optInt("loop");
                                marqueeInfo.setLoop(loop);
                                String type = marquee.optString("type");
                                marqueeInfo.setType(type);

                                if (marquee.has("text")) {
                                    MarqueeInfo.TextBean textBean = new MarqueeInfo.TextBean();
                                    JSONObject text = marquee
                                            .getJSONObject("text");
                                    String content = text.optString("content");
                                    textBean.setContent(content);
                                    int font_size = text.optInt("font_size");
                                    textBean.setFont_size(font_size);
                                    String color = text.optString("color");
                                    textBean.setColor(color);
                                    marqueeInfo.setTextBean(textBean);
                                }

                                if (marquee.has("image")) {
                                    MarqueeInfo.ImageBean imageBean = new MarqueeInfo.ImageBean();
                                    JSONObject image = marquee
                                            .getJSONObject("image");
                                    String image_url = image.optString("image_url");
                                    imageBean.setImage_url(image_url);
                                    int width = image.optInt("width");
                                    imageBean.setWidth(width);
                                    int height = image.optInt("height");
                                    imageBean.setHeight(height);
                                    marqueeInfo.setImageBean(imageBean);
                                }

                                if (marquee.has("action")) {
                                    JSONArray action = marquee
                                            .getJSONArray("action");
                                    ArrayList<MarqueeAction> marqueeActions = new ArrayList<MarqueeAction>();
                                    for (int i = 0; i < action.length(); i++) {
                                        MarqueeAction marqueeAction = new MarqueeAction();
                                        JSONObject actionPoint = action
                                                .getJSONObject(i);
                                        int index = actionPoint.optInt("index");
                                        marqueeAction.setIndex(index);
                                        int duration = actionPoint
                                                .optInt("duration");
                                        marqueeAction.setDuration(duration);
                                        if (actionPoint.has("start")) {
                                            JSONObject start = actionPoint
                                                    .getJSONObject("start");
                                            float startXpos = (float) start
                                                    .optDouble("xpos");
                                            marqueeAction.setStartXpos(startXpos);
                                            float startYpos = (float) start
                                                    .optDouble("ypos");
                                            marqueeAction.setStartYpos(startYpos);
                                            float startAlpha = (float) start
                                                    .optDouble("alpha");
                                            marqueeAction.setStartAlpha(startAlpha);
                                        }
                                        if (actionPoint.has("end")) {
                                            JSONObject end = actionPoint
                                                    .getJSONObject("end");
                                            float endXpos = (float) end
                                                    .optDouble("xpos");
                                            marqueeAction.setEndXpos(endXpos);
                                            float endYpos = (float) end
                                                    .optDouble("ypos");
                                            marqueeAction.setEndYpos(endYpos);
                                            float endAlpha = (float) end
                                                    .optDouble("alpha");
                                            marqueeAction.setEndAlpha(endAlpha);
                                        }
                                        marqueeActions.add(marqueeAction);
                                    }
                                    // Marquee actions are sorted by ascending index before being
                                    // handed over.
                                    if (marqueeActions.size() > 1) {
                                        Collections.sort(marqueeActions,
                                                new Comparator() {
                                                    @Override
                                                    public int compare(Object o1, Object o2) {
                                                        MarqueeAction item1 = (MarqueeAction) o1;
                                                        MarqueeAction item2 = (MarqueeAction) o2;
                                                        if (item1.getIndex() > item2.getIndex()) {
                                                            return 1;
                                                        }
                                                        return -1;
                                                    }
                                                });
                                    }
                                    marqueeInfo.setAction(marqueeActions);
                                }
                            }
                            if (enable == 0 && freetime == 0) {
                                throw new HuodeException(
                                        ErrorCode.AUTH_VERIFY_FAIL,
                                        "auth_verify_fail", "");
                            }
                            authMsgListener.onAuthMsg(enable, freetime, messaage, marqueeInfo);
                        }
                    }

                }


                // A mediatype of "2" puts the quality in the audio map; anything else goes to the
                // video map. A repeated quality code replaces the earlier copy.
                JSONArray qualities = response.getJSONArray("qualities");

                for (int i = 0; i < qualities.length(); i++) {
                    JSONObject quality = qualities.getJSONObject(i);
                    PlayCopyInfo definiton = new PlayCopyInfo(quality,
                            httpsPlay);
                    String mediaType = quality.optString("mediatype");
                    if (mediaType != null && "2".equals(mediaType)) {
                        audioDefinitionMap.put(quality.getInt("quality"),
                                definiton);
                    } else {
                        videoDefinitionMap.put(quality.getInt("quality"),
                                definiton);
                    }

                }

                // Hotspot marks are parsed only when a listener would receive them.
                if (hotspotListener != null) {
                    parseVideoMarks(response);
                }
                if (qaMsgListener != null && qaArray != null) {
                    qaMsgListener.onQAMessage(qaArray);
                }

                if (response.has("subtitle")) {
                    JSONObject subtitle = response.getJSONObject("subtitle");
                    if (subtitle != null && !TextUtils.isEmpty(subtitle.toString())) {
                        String url = subtitle.optString("url");
                        String font = subtitle.optString("font");
                        int size = subtitle.optInt("size");
                        String color = subtitle.optString("color");
                        String surroundColor = subtitle.optString("surroundColor");
                        double bottom = subtitle.optDouble("bottom");
                        String code = subtitle.optString("code");
                        int sort = subtitle.optInt("sort");
                        String subtitleName = subtitle.optString("subtitleName");
                        if (subtitleListener != null) {
                            subtitleListener.onSubtitleMsg(subtitleName, sort, url, font, size, color, surroundColor, bottom, code);
                        }
                    }

                }

                if (response.has("subtitle2")) {
                    JSONObject subtitle = response.getJSONObject("subtitle2");
                    if (subtitle != null && !TextUtils.isEmpty(subtitle.toString())) {
                        String url = subtitle.optString("url");
                        String font = subtitle.optString("font");
                        int size = subtitle.optInt("size");
                        String color = subtitle.optString("color");
                        String surroundColor = subtitle.optString("surroundColor");
                        double bottom = subtitle.optDouble("bottom");
                        String code = subtitle.optString("code");
                        int sort = subtitle.optInt("sort");
                        String subtitleName = subtitle.optString("subtitleName");
                        if (subtitleListener != null) {
                            subtitleListener.onSecSubtitleMsg(subtitleName, sort, url, font, size, color, surroundColor, bottom, code);
                        }
                    }

                }

                if (response.has("defaultSubtitle")) {
                    int defaultSubtitle = response.optInt("defaultSubtitle");
                    if (subtitleListener != null) {
                        subtitleListener.onDefSubtitle(defaultSubtitle);
                    }
                }

                if (response.has("visitor")) {
                    JSONObject visitor = response.getJSONObject("visitor");
                    int appearTime = visitor.optInt("appearTime");
                    String imageURL = visitor.optString("imageURL");
                    int isJump = visitor.optInt("isJump");
                    String jumpURL = visitor.optString("jumpURL");
                    String title = visitor.optString("title");
                    String visitorId = visitor.optString("visitorId");
                    JSONArray visitorMessage = visitor.optJSONArray("visitorMessage");
                    if (visitMsgListener != null) {
                        visitMsgListener.onVisitMsg(appearTime, imageURL, isJump, jumpURL, title, visitorId, visitorMessage);
                    }
                }


                if (response.has("exercises")) {
                    JSONArray exArray = response.optJSONArray("exercises");
                    if (exercisesListener != null && exArray != null) {
                        exercisesListener.onExercisesMessage(exArray);
                    }
                }

            } catch (JSONException e) {
                Log.e("PlayInfo", e.getMessage());
            }
            // The app's choice overrides the server default, so selectQuality looks for this code
            // first.
            if (defaultDefinition != null) {
                playInfo.setDefaultDefinition(defaultDefinition);
            }

            // The fields are replaced only after parsing, so other threads never see partly filled
            // maps. setBackupPlay(false) then points the copy priority at the primary copy of the
            // map that will be played.
            DWMediaPlayer.this.playInfo = playInfo;
            DWMediaPlayer.this.videoDefinitions = videoDefinitionMap;
            DWMediaPlayer.this.audioDefinitions = audioDefinitionMap;
            if(audioPlay && (DWMediaPlayer.this.audioDefinitions.size() > 0)){
                setBackupPlay(false);
            } else if(DWMediaPlayer.this.videoDefinitions.size() > 0){
                setBackupPlay(false);
            }
            notifyPlayMode();
        }
        /**
         * Keyed by mark time, so two marks at the same time keep only the later description. It is
         * cleared on each parse.
         */
        TreeMap<Integer, String> hotspotMarks = new TreeMap<>();

        /**
         * 添加视频热点标记
         *
         * @param response
         * @throws JSONException
         */

        private void parseVideoMarks(JSONObject response) throws JSONException {
            hotspotMarks.clear();
            JSONArray videoMarks = response.optJSONArray("videomarks");
            if (videoMarks != null) {
                for (int i = 0; i < videoMarks.length(); i++) {
                    JSONObject videoMark = videoMarks.getJSONObject(i);
                    hotspotMarks.put(videoMark.getInt("marktime"), videoMark
                            .getString("markdesc"));
                }
                if (hotspotMarks.size() > 0) {
                    hotspotListener.onHotspots(hotspotMarks);
                }
            }

        }

        /**
         * Reports VIDEOAUDIO when both maps have copies, the single available kind when one has,
         * and null when neither has.
         */
        private void notifyPlayMode(){
            if(playModeListener == null){

            } else {
                int videoDefinitionSize = videoDefinitions.size();
                int audioDefinitioinSize = audioDefinitions.size();
                if(videoDefinitionSize > 0 && audioDefinitioinSize > 0){
                    playModeListener.onPlayMode(MediaMode.VIDEOAUDIO);
                } else if(videoDefinitionSize > 0) {
                    playModeListener.onPlayMode(MediaMode.VIDEO);
                } else if(audioDefinitioinSize > 0){
                    playModeListener.onPlayMode(MediaMode.AUDIO);
                } else {
                    playModeListener.onPlayMode(null);
                }
            }
        }

        /**
         * 选择要播放的码率，比如在setDefinition、prepare、presepareAsync时调用。
         */
        private void selectQuality(Context context, int definition,
                                   TreeMap<Integer, PlayCopyInfo> copyMap) throws IOException,
                IllegalArgumentException, SecurityException,
                IllegalStateException {
            // Does nothing after stop(). It picks the definition (or the lowest one if absent),
            // then the priority copy or the first copy, rewrites and possibly replaces the URL,
            // and prepares directly or through the DRM proxy.
            if (stopped) {
                return;
            }
            TreeMap<Integer, String> copies = null;
            // Compared by identity, so audioPlay records which map was actually chosen, including
            // the fallbacks in the loader.
            if(copyMap == audioDefinitions){
                audioPlay = true;
            } else {
                audioPlay = false;
            }
            if (copyMap.containsKey(definition)) {
                copies = copyMap.get(definition).getCopies();
            } else {
                definition = copyMap.firstKey();
                PlayCopyInfo lastVideoCopy = copyMap.firstEntry().getValue();
                if (lastVideoCopy == null || lastVideoCopy.getCopies().isEmpty()) {
                    Log.e("DWMediaPlayer","");
                    return;
                }
                copies = lastVideoCopy.getCopies();
            }
            DWMediaPlayer.this.playInfo.setCurrentDefinition(definition);
            if (retryingPlay) {
                previousPlayUrl = playUrl;
            }
            // Example: copies {1: urlA, 2: urlB} with priority 2 give urlB plus an encoded version
            // parameter. With no priority, or a key missing from this definition, the first copy
            // urlA is used, and without the version parameter when the status is
            // APP_STATUS_PUBLISH.
            if (priority != null && copies.containsKey(priority)) {
                playUrl = copies.get(priority)
                        + "&version="
                        + HttpUtil.urlEncode(HttpUtil.SDK_VERSION);
                playInfo.setPriority(priority);
            } else {
                if (playInfo.getStatus() == APP_STATUS_PUBLISH) {
                    playUrl = copies.firstEntry().getValue();
                } else {
                    playUrl = copies.firstEntry().getValue()
                            + "&version="
                            + HttpUtil.urlEncode(HttpUtil.SDK_VERSION);
                }
                playInfo.setPriority(copies.firstEntry().getKey());
            }

            playUrl = HttpUtil.getUrl(playUrl, httpsPlay);
            playInfo.setPlayUrl(playUrl);

            // An app-supplied provider may replace the final URL. Reports and the data source use
            // the replaced value.
            if (urlProvider != null) {
                playUrl = urlProvider.provideNewUrl(playUrl);

            }
            if (retryingPlay) {
                reportSourceChange();
            }
            if (playUrl.indexOf("") != -1) {
                isLiveStream = true;
            }

            if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                Log.i("play url", playUrl);
            }
            cdnHost = extractHost(playUrl);
            // A .pcm URL goes through the DRM proxy; anything else is prepared directly.
            if (playUrl.indexOf(".pcm") < 0) {
                setDataSourceAndPrepare(playUrl, stopped);
            } else {
                localUrl = playUrl;
                setDataSourceInternal(stopped);
            }
        }
    }

    /**
     * Skips everything when stopped. For on-demand streams it starts the content-length lookup,
     * resolves the CDN host on the calling thread (a blocking DNS lookup), then sets the source
     * and prepares in the mode chosen by asyncPrepare.
     */
    private void setDataSourceAndPrepare(String playUrl, boolean stopped)
            throws IllegalStateException, IOException {
        if (stopped) {
            return;
        }
        if (!isLiveStream) {
            fetchContentLength();
        }
        if (!localPlayback) {
            if (!TextUtils.isEmpty(cdnHost)) {
                nodeIp = resolveHostIp(cdnHost);
            }
        }
        if (!TextUtils.isEmpty(customId)) {
            if (playUrl.contains("")) {
                if (playUrl.contains("version")) {
                    playUrl = playUrl + URLEncoder.encode("&custom_id=" + URLEncoder.encode(customId));
                }
            } else {
                if (playUrl.contains("?")) {
                    playUrl = playUrl + "&custom_id=" + URLEncoder.encode(customId);
                } else {
                    playUrl = playUrl + "?custom_id=" + URLEncoder.encode(customId);
                }
            }
        }
        // Needs context, which release clears, so this fails after release.
        super.setDataSource(context, Uri.parse(playUrl));
        if (asyncPrepare) {
            videoReadyStartTime = System.currentTimeMillis();
            super.prepareAsync();
        } else {
            super.prepare();
        }
    }

    @Override
    public void release() {
        // Timers and listener references are cleared before the platform release, so no report
        // task runs against a released player.
        clearMediaData();
        clearListeners();
        super.release();
    }

    private void clearListeners() {
        context = null;
        bufferingListener = null;
        completionListener = null;
        errorListener = null;
        infoListener = null;
        preparedListener = null;
        seekCompleteListener = null;
        // Cancels the shared timer for good. Later seek reports or periodic starts on this
        // instance would throw.
        timer.cancel();
    }

    /**
     * Probes the DRM proxy with a GET and a 5 s timeout on its own thread. If it gets no answer,
     * it calls the app's error listener directly, from that thread, with
     * MEDIA_ERROR_DRM_LOCAL_SERVER and extra -1, without going through the error forwarder.
     */
    private void checkDrmServer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String urlStr = "http://127.0.0.1:" + drmServerPort;
                String result = HttpUtil.retrieve(urlStr,
                        5 * 1000, null, HttpUtil.HttpMethod.GET);
                if (result == null) {
                    if (errorListener != null) {
                        errorListener.onError(DWMediaPlayer.this, MEDIA_ERROR_DRM_LOCAL_SERVER, -1);
                    }
                }
            }
        }).start();
    }


    /**
     * Passed to the URL rewriting and to each PlayCopyInfo. It is read when play info is fetched,
     * so set it before prepare.
     */
    boolean httpsPlay = true;

    public void setHttpsPlay(boolean httpsPlay) {
        this.httpsPlay = httpsPlay;
    }
    public void setBackupPlay(boolean isBackupPlay) {
        // Marks whether the backup copy is in use; the error forwarder reads this to decide
        // whether another retry is allowed.
        if (isBackupPlay) {
            backupPlay = true;
        } else {
            backupPlay = false;
        }
        // The map is chosen by audioPlay and the priority is set from its copy keys. Example: keys
        // [1, 2, 3] give 1 for the primary copy and 2 for the backup; with a single copy the
        // backup keeps the current priority.
        TreeMap<Integer, PlayCopyInfo> mCopyMap;
        if(audioPlay){
            mCopyMap = audioDefinitions;
        }else {
            mCopyMap = videoDefinitions;
        }

        if (mCopyMap == null) {
            return;
        }
        java.util.List<Integer> list = availableDefinitions(mCopyMap);
        if (list == null) {
            return;
        }

        if (isBackupPlay) {
            if (list.size() > 1) {
                setPriorityIndex(list.get(1));
            }
        } else {
            setPriorityIndex(list.get(0));
        }
    }

    /**
     * 获得视频的播放信息
     * @return PlayInfo，未准备完成时返回null
     */
    public PlayInfo getPlayInfo() {
        // Gated by prepared, so during loading or after stop this returns null even though play
        // info exists.
        if (prepared) {
            return playInfo;
        } else {
            return null;
        }
    }

    /**
     * Empty by default. setDataSourceAndPrepare skips it when empty, and reportPlayStart sends it
     * as custom_id.
     */
    String customId = "";



    /**
     * Null until the app sets it; the loader then defaults it to VIDEO on its first fetch.
     */
    MediaMode mediaMode;
    OnPlayModeListener playModeListener;

    /**
     * 视频统计附加参数
     *
     * @param customId 附加参数
     */
    public void setCustomId(String customId) {
        this.customId = customId;
    }

    /**
     * 设置播放视频模式
     *
     * @param playMode 播放视频模式
     */
    public DWMediaPlayer setDefaultPlayMode(MediaMode playMode,
                                            OnPlayModeListener listener) {
        mediaMode = playMode;
        playModeListener = listener;
        return this;
    }

    /**
     * Starts as the app's request and is rewritten by selectQuality to match the map actually
     * played; clearMediaData resets it to false.
     */
    boolean audioPlay = false;

    public DWMediaPlayer setAudioPlay(boolean audioPlay) {
        this.audioPlay = audioPlay;
        return this;
    }

    OnHotspotListener hotspotListener;
    PlayUrlProvider urlProvider;

    public void setOnHotspotListener(OnHotspotListener listener) {
        hotspotListener = listener;
    }


    OnQAMsgListener qaMsgListener;
    OnSubtitleMsgListener subtitleListener;
    OnAuthMsgListener authMsgListener;

    public void setOnQAMsgListener(OnQAMsgListener listener) {
        qaMsgListener = listener;
    }

    public void setOnSubtitleMsgListener(OnSubtitleMsgListener listener) {
        subtitleListener = listener;
    }

    public void setOnAuthMsgListener(OnAuthMsgListener listener){
        authMsgListener = listener;
    }

    private OnVisitMsgListener visitMsgListener;

    public void setOnVisitMsgListener(OnVisitMsgListener listener) {
        visitMsgListener = listener;
    }

    private OnExercisesMsgListener exercisesListener;

    public void setOnExercisesMsgListener(OnExercisesMsgListener listener) {
        exercisesListener = listener;
    }

    /**
     * Seconds, counted at one-second ticks while prepared; resetPlayedAndPausedTime sets both back
     * to 0.
     */
    public int getPlayedTime() {
        return playedTime;
    }

    public int getPausedTime() {
        return pausedTime;
    }

    public void resetPlayedAndPausedTime() {
        playedTime = 0;
        pausedTime = 0;
    }


    /**
     * At each tick exactly one of the counters grows, depending on isPlaying. Before prepare, or
     * after clearMediaData, neither changes.
     */
    class PlayTimeTask extends TimerTask {
        @Override
        public void run() {
            if (prepared && isPlaying()) {
                playedTime++;
            }
            if (prepared && !isPlaying()) {
                pausedTime++;
            }
        }
    }

    /**
     * A cancelled Timer cannot take new tasks, so a new one is created each time. The first tick
     * comes after 1 s, then one every second.
     */
    private void startPlayTimer() {
        stopPlayTimer();
        playTimer = new Timer();
        playTimeTask = new PlayTimeTask();
        playTimer.schedule(playTimeTask, 1 * 1000, 1 * 1000);
    }

    private void stopPlayTimer() {
        if (playTimer != null) {
            playTimer.cancel();
        }
        if (playTimeTask != null) {
            playTimeTask.cancel();
        }
    }

    /**
     * 截屏保存本地
     *
     * @param bitmap 为当前截取到当前的帧
     * @param file 保存文件路径
     * @return true为保存成功，false为保存失败
     */
    public boolean getVideoScreenShot(Bitmap bitmap, String file) {
        // Writes the bitmap as a JPEG at quality 100 and returns false on a missing file, an I/O
        // error or a null bitmap. The stream is closed in finally.
        FileOutputStream fos = null;
        boolean saveBitmap = false;
        try {
            File f = new File(file);
            fos = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            saveBitmap = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return saveBitmap;
    }



    /**
     * Danmu endpoints. The encoded parameters are appended directly after the trailing '?'.
     */
    private final String barrageSendUrl = "https://barrage.bokecc.com/app/receive.do?";
    private final String barrageQueryUrl = "https://barrage.bokecc.com/app/query.bo?";
    private OnDanmuListListener danmuListListener;

    /**
     * Sends on a new thread with a 5 s timeout. Callbacks run on that thread; an empty result
     * gives "request fail", and a response without a success key produces no callback at all.
     */
    public void sendDanmu(String videoID, final String content, final long pt, final String fc, final OnSendDanmuListener onSendDanmuListener) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("", videoID);
        params.put("content", content);
        params.put("", pt + "");
        params.put("", fc);
        final String url = barrageSendUrl + HttpUtil.createQueryString(params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = HttpUtil.retrieve(url, 5 * 1000, null, HttpUtil.HttpMethod.GET, false);
                    if (TextUtils.isEmpty(result)) {
                        if (onSendDanmuListener != null) {
                            onSendDanmuListener.onFail("request fail");
                        }
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("success")) {
                        boolean success = jsonObject.optBoolean("success");
                        if (success) {
                            if (onSendDanmuListener != null) {
                                onSendDanmuListener.onSuccess();
                            }
                        } else {
                            if (jsonObject.has("msg")) {
                                String msg = jsonObject.optString("msg");
                                if (onSendDanmuListener != null) {
                                    onSendDanmuListener.onFail(msg);
                                }
                            } else {
                                if (onSendDanmuListener != null) {
                                    onSendDanmuListener.onFail("send danmu fail");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    if (onSendDanmuListener != null) {
                        onSendDanmuListener.onFail(e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Queries on a new thread with a 5 s timeout and delivers through danmuListListener, which
     * must be set first. A successful response with no data array delivers an empty list.
     */
    public void getDanmuList(String videoID, int sec) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("", videoID);
        params.put("sec", sec + "");
        final String url = barrageQueryUrl + HttpUtil.createQueryString(params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = HttpUtil.retrieve(url, 5 * 1000, null, HttpUtil.HttpMethod.GET, false);
                    if (TextUtils.isEmpty(result)) {
                        if (danmuListListener != null) {
                            danmuListListener.onFail("request fail");
                        }
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("success")) {
                        boolean success = jsonObject.optBoolean("success");
                        if (success) {
                            ArrayList<DanmuInfo> danmuInfos = new ArrayList<DanmuInfo>();
                            if (jsonObject.has("data")) {
                                JSONArray data = jsonObject.getJSONArray("data");
                                for (int i = 0; i < data.length(); i++) {
                                    DanmuInfo danmuInfo = new DanmuInfo();
                                    JSONObject danmuObject = data.getJSONObject(i);
                                    String content = danmuObject.optString("content");
                                    danmuInfo.setContent(content);
                                    String fc = danmuObject.optString("");
                                    danmuInfo.setFc(fc);
                                    long pt = danmuObject.optLong("");
                                    danmuInfo.setPt(pt);
                                    danmuInfos.add(danmuInfo);
                                }
                            }
                            if (danmuListListener != null) {
                                danmuListListener.onSuccess(danmuInfos);
                            }
                        } else {
                            if (jsonObject.has("msg")) {
                                String msg = jsonObject.optString("msg");
                                if (danmuListListener != null) {
                                    danmuListListener.onFail(msg);
                                }
                            } else {
                                if (danmuListListener != null) {
                                    danmuListListener.onFail("query danmu fail");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    if (danmuListListener != null) {
                        danmuListListener.onFail(e.getMessage());
                    }
                }
            }
        }).start();
    }

    public void setOnDanmuListListener(OnDanmuListListener listener) {
        danmuListListener = listener;
    }

    // =============================================================================//
    //
    // Video QoS Platform Logging
    //
    //=============================================================================//

    private boolean backupPlay = false;
    /**
     * Armed by initLogging and cleared on prepare, or when the backup copy also fails. While it is
     * set, the first media error switches to the backup copy instead of reaching the app.
     */
    private boolean fallbackPending = false;
    /**
     * The CDN host taken from the chosen URL and its resolved address, sent with business events
     * and heartbeats.
     */
    private String nodeIp = "";
    private String cdnHost= "";

    /**
     * Read by initLogging, so it must be set before setVideoPlayInfo to appear in the base info of
     * the log manager.
     */
    private String clientId = "";



    /**
     * Stall statistics for the current heartbeat window: the info forwarder sets and adds to them,
     * and each heartbeat resets them.
     */
    private boolean stalled = false;
    private int heartbeatCount = 0;
    private long blockDuration = 0;
    private int blockTimes = 0;
    private long blockStartTime = System.currentTimeMillis();
    private Timer heartbeatTimer;
    private HeartbeatTask heartbeatTask;




    /**
     * 设置用户标识
     *
     * @param clientId 用户标识
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    private void initLogging(String userId, Context context) {
        // Arms the one-time backup retry and zeroes the heartbeat counters, then registers the app
        // id and client id as base info for every business log entry.
        fallbackPending = true;
        heartbeatCount = 0;
        blockDuration = 0;
        blockTimes = 0;
        ApplicationData.getInstance().init(context);
        CCLogManager.getInstance().init(HttpUtil.BUSINESS, HttpUtil.SDK_VERSION);
        HashMap<String, Object> baseInfoParams = new HashMap<>();
        baseInfoParams.put("appver", HttpUtil.SDK_VERSION);
        baseInfoParams.put("business", HttpUtil.BUSINESS);
        baseInfoParams.put("userid", clientId);
        baseInfoParams.put("appid", userId);
        CCLogManager.getInstance().setBaseInfo(baseInfoParams);
    }

    private void reportPlayInfoError(int errorCode, String msg) {
        // Resolves the play-info host with a blocking DNS lookup on the loader thread. The event
        // is "400" with the error code and message as JSON data; et is measured from the request
        // start.
        String cdn = extractHost("https://p.bokecc.com/servlet/app/playinfo");
        String nodeip = resolveHostIp(cdn);
        String data = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("errorCode", errorCode);
            jsonObject.put("msg", msg);
            data = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        long et = System.currentTimeMillis() - requestStartTime;
        logBusiness("play", "400", cdn, nodeip, 0, et, data);
    }

    private void reportMediaError(int what) {
        // Logged when the backup copy also fails or playback is local. The data carries the
        // platform error code and the full play URL as msg.
        String data = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("errorCode", what);
            jsonObject.put("msg", playUrl);
            data = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        long et = System.currentTimeMillis() - requestStartTime;
        logBusiness("play", "401", cdnHost, nodeIp, 0, et, data);
    }

    private void logBusiness(String event, String code, String cdn, String nodeip, int retry, long et, String data) {
        // Local playback logs nothing. Every shown caller passes retry 0, and data is included
        // only when non-empty.
        if (localPlayback) {
            return;
        }
        HashMap<String, Object> businessParams = new HashMap<>();
        businessParams.put("event", event);
        businessParams.put("code", code);
        businessParams.put("", videoId);
        businessParams.put("", cdn);
        businessParams.put("nodeip", nodeip);
        businessParams.put("retry", retry);
        if (!TextUtils.isEmpty(data)) {
            businessParams.put("data", data);
        }
        businessParams.put("", et);
        CCLogManager.getInstance().logReport(businessParams);
    }

    private String extractHost(String url) {
        String host = "";
        if (!TextUtils.isEmpty(url)) {
            host = url.substring(url.indexOf("//") + 2, url.indexOf("") + 4);
        }
        return host;
    }

    /**
     * Blocking DNS lookup; returns "" for an empty host or an unknown name.
     */
    private String resolveHostIp(String host) {
        String hostAddress = "";
        if (!TextUtils.isEmpty(host)) {
            try {
                InetAddress inetAddress = InetAddress.getByName(host);
                hostAddress = inetAddress.getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return hostAddress;
    }

    /**
     * Heartbeat period in seconds, multiplied by 1000 when scheduled.
     */
    private int heartbeatInterval = 60;
    /**
     * Clears the stall state and opens a new window, then schedules the first heartbeat 60 s later
     * and one every 60 s after that, replacing any earlier timer.
     */
    private void startHeartbeat() {
        stalled = false;
        blockStartTime = System.currentTimeMillis();
        stopHeartbeat();
        heartbeatTimer = new Timer();
        heartbeatTask = new HeartbeatTask();
        heartbeatTimer.schedule(heartbeatTask, heartbeatInterval * 1000, heartbeatInterval * 1000);
    }

    private void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
        }
    }

    /**
     * A stall still open at the tick contributes up to the tick: one starting 10 s before it adds
     * 10 s. blockStartTime then moves to the tick, so if that stall ends 5 s later, the info
     * forwarder adds 5 s to the next window.
     */
    class HeartbeatTask extends TimerTask {
        @Override
        public void run() {
            heartbeatCount++;
            if (stalled) {
                long oneBlockTime = System.currentTimeMillis() - blockStartTime;
                blockDuration += oneBlockTime;
            }
            sendHeartbeat();
            blockDuration = 0;
            blockTimes = 0;
            blockStartTime = System.currentTimeMillis();
        }
    }

    /**
     * num is the running heartbeat count since setVideoPlayInfo, while blockduration and
     * blocktimes cover only the last interval.
     */
    private void sendHeartbeat() {
        if (localPlayback) {
            return;
        }

        HashMap<String, Object> businessParams = new HashMap<>();
        businessParams.put("event", "heartbeat");
        businessParams.put("code", "200");
        businessParams.put("", videoId);
        businessParams.put("heartinter", heartbeatInterval);
        businessParams.put("blockduration", blockDuration);
        businessParams.put("blocktimes", blockTimes);
        businessParams.put("num", heartbeatCount);
        if (isPlaying()) {//判断是否在播放,1为播放中,0为非播放状态
            businessParams.put("playerstatus", 1);
        } else {
            businessParams.put("playerstatus", 0);
        }
        businessParams.put("", cdnHost);
        businessParams.put("nodeip", nodeIp);
        CCLogManager.getInstance().logReport(businessParams);
    }
}
