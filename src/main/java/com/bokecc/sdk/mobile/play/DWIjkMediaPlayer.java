/*
 * Wraps the IjkMediaPlayer so a video can be played from its video and user ids, and reports
 * playback analytics along the way. prepareAsync starts a background PlayInfoTask, which fetches
 * and parses the play-info response, picks a copy by definition and node, then hands the resulting
 * URL to the native player; encrypted media is routed through a local DRM proxy URL instead. Each
 * of the six overridden listener setters installs a proxy that first updates shared analytics
 * state (timestamps, buffer percent, stall counts, seek positions) and then forwards to the
 * caller's listener. Reports go out as fire-and-forget query-string requests through
 * HttpUtil.sendAnalyse, or as log-manager records. Timers drive position reports, played and
 * paused seconds, heartbeats and post-seek drag reports. Remote play expects setClientId, then
 * setVideoPlayInfo, before prepareAsync; release cancels the shared timer, so the instance cannot
 * be reused.
 */
package com.bokecc.sdk.mobile.play;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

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

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class DWIjkMediaPlayer extends IjkMediaPlayer {

    /**
     * URL most recently chosen by applyCopy and handed to the native player. Its query part is
     * stripped before it goes into reports, and fetchFileSize reads it from its own thread.
     */
    private String playUrl;
    /**
     * Holds the previous playUrl, saved only while a definition switch is in progress, so
     * reportSourceSwitch can send both ends of the switch.
     */
    private String lastPlayUrl;
    /**
     * One Timer shared by the position task and the drag task. clearListeners cancels it on
     * release, and Timer.schedule on a cancelled Timer throws IllegalStateException, so both tasks
     * are unusable after release.
     */
    private Timer timer = new Timer();
    private TimerTask positionTask;
    /**
     * Set by both pause methods; the next start sends one resume log (type 1) and clears it.
     */
    private boolean paused = false;
    /**
     * True from the prepared callback until clearMediaData. It gates speed-change reports,
     * getPlayInfo, play-time counting and the shape of the stage-34 error report.
     */
    private boolean prepared = false;
    /**
     * Set by applyCopy from the chosen URL. When true, reports use a fixed 10000 ms load window
     * instead of a window derived from bufferPercent, and the HEAD request for the file size is
     * skipped.
     */
    private boolean streaming = false;

    /**
     * Boxed so that null means no buffering start or end has been seen yet; the drag task and the
     * buffering-end handler both test for null before using them.
     */
    private Long bufferStartTime;
    private Long bufferEndTime;
    private long seekTime;
    /**
     * Position before and target of the last seekTo, reported as the seek range by the drag task.
     * The target also becomes loadStartPoint when the next buffering starts.
     */
    private long startPosition;
    private long endPosition;
    /**
     * Completion time of the last seek. A stall that starts within 1000 ms of it is treated as
     * seek-induced, and no buffer-end report is sent for it.
     */
    private long seekCompleteTime;
    /**
     * Start time of the last seek. A stall that starts within 1000 ms of it is not counted in
     * blockCountStat and gets no buffer-start report.
     */
    private long seekStartTime;
    private int bufferCount = 0;
    /**
     * Counts stalls not caused by seeks. Only the 1st and 3rd send a play-status report;
     * setVideoPlayInfo resets it.
     */
    private int blockCountStat = 0;

    private OnErrorProxy errorProxy;
    /**
     * Timing baselines. prepareStartTime is set in prepareAsync, requestStartTime just before the
     * play-info request, playInfoEndTime when its response arrives, and readyTime in the prepared
     * callback; reports send differences of these.
     */
    private long prepareStartTime;
    private long requestStartTime;
    private long playInfoEndTime;
    private long readyTime;
    /**
     * Server time minus local time, taken once per play-info request and added to every report
     * timestamp by getTimestamp.
     */
    private long serverTimeOffset;
    /**
     * Content length from the HEAD request in fetchFileSize; HttpURLConnection reports -1 when the
     * header is absent. It is multiplied by bufferPercent or divided by duration in the reports.
     */
    private int fileSize;
    private int bufferPercent;
    /**
     * Media length in milliseconds, captured in the prepared callback. Zero until then, which
     * makes reportBufferEnd return early.
     */
    private long duration;

    /**
     * True from setDefinition until the next prepared callback. While set, error reports, the
     * play-start report and the finish report are suppressed, and applyCopy records and reports
     * the source switch.
     */
    private boolean switching = false;

    /**
     * Set to the last seek target each time buffering starts. Streaming reports use it as the
     * start of a 10000 ms load window.
     */
    private long loadStartPoint;

    /**
     * True for offline paths or when no video id is set. Every network reporter returns early when
     * it is set, and the position timer is never started.
     */
    private boolean localPlay = false;

    /**
     * Latch for the stage-34 error report. Nothing in this class clears it, so at most one such
     * report is sent per player instance.
     */
    private boolean errorReported = false;
    /**
     * Set first thing in release, so reports fired later by timers or callbacks return without
     * sending.
     */
    private boolean released = false;

    /**
     * Installing the listeners here puts a proxy in place for every event, so analytics state is
     * kept even if the caller never sets a listener.
     */
    public DWIjkMediaPlayer() {
        super();
        initListeners();
    }

    // Installs the proxy listeners so analytics run even when the caller sets none.
    private void initListeners() {
        // Each call goes through the overridden setter, which stores this no-op as the caller's
        // listener and registers the proxy with the native player. A later setter call by the
        // caller replaces only the stored listener.
        setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
            }
        });
        setOnInfoListener(new OnInfoListener() {

            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                return false;
            }
        });
        setOnPreparedListener(new OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer mp) {
            }
        });
        setOnErrorListener(new OnErrorListener() {

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                return false;
            }
        });
        setOnSeekCompleteListener(new OnSeekCompleteListener() {

            @Override
            public void onSeekComplete(IMediaPlayer mp) {
            }
        });
        setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            }
        });
    }

    /**
     * Keeps only the part before the first '?', so reports carry the bare resource address; for
     * example "a/b.mp4?k=1" becomes "a/b.mp4".
     */
    private String stripQuery(String url) {
        if (url.contains("?")) {
            return url.substring(0, url.indexOf("?"));
        }
        return url;
    }

    /**
     * Sends a named play action ("pause", "replay", "finish", "buffereddrag" or "unbuffereddrag")
     * to the click endpoint. The LinkedHashMap keeps insertion order, so the query string lists
     * the parameters in the order they are put.
     */
    private void sendPlayAction(String action) {
        if (released) {
            return;
        }
        if (localPlay) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("uid", userId);
        params.put("", videoId);
        params.put("action", action);
        params.put("data", getTimestamp());
        params.put("random", getRandomNumber());
        params.put("terminal_type", "10");
        String url = "https://m-click.bokecc.com/flash/playaction?" + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * Runs on info code 3. It sends the time since prepareAsync along with the buffered byte
     * count. The report is dropped if the computed buffered size is 0, for instance when the HEAD
     * request has not returned yet or bufferPercent is still 0.
     */
    private void reportFirstBufferFull() {
        if (released) {
            return;
        }
        if (localPlay || streaming) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("uid", userId);
        params.put("", videoId);
        params.put("time", (System.currentTimeMillis() - prepareStartTime) + "");
        long bufferedSize = getBufferedSize();
        if (bufferedSize == 0) {
            return;
        }
        params.put("bufferedsize", getBufferedSize() + "");
        params.put("duration", duration + "");
        params.put("group", 1000 + "");
        params.put("domain", "https://union.bokecc.com");
        params.put("data", getTimestamp());
        params.put("random", getRandomNumber());
        params.put("terminal_type", "10");
        String url = "https://m-click.bokecc.com/flash/firstbufferfull?" + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * Casting to long before multiplying avoids int overflow: a 50,000,000-byte file at 80% gives
     * 4,000,000,000 before dividing by 100 (40,000,000), which would not fit in an int.
     */
    private long getBufferedSize() {
        return (long) fileSize * bufferPercent / 100;
    }

    /**
     * Play-status report. Action 0 is sent on prepare, actions 1 and 3 on the 1st and 3rd non-seek
     * stall, and action 2 on errors, where the error code and device model are added. Nothing is
     * sent for local play or before a URL is chosen.
     */
    private void reportPlayStatus(int action, Integer errorCode) {
        if (released) {
            return;
        }
        if (localPlay || playUrl == null) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("", getId());
        params.put("VIP", "2");
        params.put("action", action + "");
        params.put("", stripQuery(playUrl));
        if (streaming) {
            params.put("bufferPercent", getPlayStatusFlag(action) + "");
        } else {
            params.put("bufferPercent", getBufferPercent(action) + "");
        }
        params.put("userID", userId);
        params.put("videoID", videoId);
        params.put("status", "2");
        params.put("data", getTimestamp());
        params.put("random", getRandomNumber());
        params.put("terminal_type", "10");
        if (action == 2) {
            params.put("errorCode", String.valueOf(errorCode));
            params.put("phoneInfo", android.os.Build.MODEL);
        }
        String url = "https://m-click.bokecc.com/playlog.php?" + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * For streaming, the bufferPercent field carries a flag: 1 on prepare (action 0) and 0 for
     * every other action.
     */
    private int getPlayStatusFlag(int action) {
        switch (action) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 0;
            case 3:
                return 0;
        }
        return 0;
    }

    /**
     * On prepare, converts the buffered share of the media into 5-second units. For example,
     * duration 120000 ms at 25% gives 30000 / 5000 = 6.0. Every other action reports 0.
     */
    private float getBufferPercent(int action) {
        switch (action) {
            case 0:
                return ((float)duration * bufferPercent / 100) / 5000;
            case 1:
                return 0;
            case 2:
                return 0;
            case 3:
                return 0;
        }
        return 0;
    }

    /**
     * Sent once per play-info request. Status 0 reports success; any other status reports failure,
     * with a reason from mapErrorCode. pi_time measures the request round trip, and ready_time
     * runs from prepareAsync to the response.
     */
    private void reportVideoStatus(int videoStatus, String upid) {
        if (released) {
            return;
        }
        if (localPlay) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("stage", "10");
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
        params.put("pi_time", (playInfoEndTime - requestStartTime) + "");
        params.put("uvid", getUvid());
        params.put("ready_time", (playInfoEndTime - prepareStartTime) + "");
        params.put("time", getTimestamp());
        params.put("random", getRandomNumber());
        params.put("terminal_type", "10");
        String url = "https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * Maps the reported status to a reason code. 2 and 10 give 113, 6 and 11 give 114, 7 gives
     * 115, and 121 stays 121; anything else, including the 120 used for a failed request result,
     * gives 120.
     */
    private int mapErrorCode(int status) {
        switch (status) {
            case 2:
                return 113;
            case 6:
                return 114;
            case 7:
                return 115;
            case 10:
                return 113;
            case 11:
                return 114;
            case 121:
                return 121;
        }
        return 120;
    }

    /**
     * Stage 31, sent from the prepared callback except during a definition switch. If the current
     * position cannot be read, it logs and sends nothing. For non-streaming media the load end is
     * the buffered time, for example 120000 ms at 25% gives 30000.
     */
    private void reportPlayStart() {
        if (released) {
            return;
        }
        if (localPlay) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("stage", "31");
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
            Log.e("sdk", 31 + e.getMessage());
            return;
        }
        if (streaming) {
            params.put("load_start_point", 0 + "");
            params.put("load_end_point", 10000 + "");
        } else {
            params.put("load_start_point", 0 + "");
            params.put("load_end_point", (duration * bufferPercent / 100) + "");
        }
        params.put("pre_adduration", "0");
        params.put("group_test_count", 1 + "");
        params.put("total_test_time", 1 + "");
        params.put("video_duration", duration + "");
        if (streaming) {
            params.put("video_size", -1 + "");
        } else {
            params.put("video_size", fileSize + "");
        }
        params.put("page_url", "https://union.bokecc.com");
        params.put("uvid", getUvid());
        params.put("ready_time", (readyTime - prepareStartTime) + "");
        params.put("time", getTimestamp());
        params.put("random", getRandomNumber());
        params.put("terminal_type", "10");
        // videoReadyTime is set when the data source is handed to the native player, so this
        // measures the time from setDataSource to prepared; it is only added once startPlayUrl has
        // run.
        if (videoReadyTime > 0) {
            params.put("video_ready_time", String.valueOf(System.currentTimeMillis() - videoReadyTime));
            params.put("player_type", 1 + "");
        }
        params.put("custom_id", customId);
        String url = "https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(params, true);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * Stage 32, sent when a stall not caused by a seek begins. The position is read first, so a
     * failing getCurrentPosition aborts the whole report.
     */
    private void reportBufferStart() {
        if (released) {
            return;
        }
        if (localPlay) {
            return;
        }
        long position = 0;
        try {
            position = getCurrentPosition();
        } catch (Exception e) {
            Log.e("sdk", 32 + e.getMessage());
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("stage", "32");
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
        if (streaming) {
            params.put("load_end_point",  position + "");
        } else {
            params.put("load_end_point", (duration * bufferPercent / 100) + "");
        }
        params.put("buffer_left", 0 + "");
        params.put("time", getTimestamp());
        params.put("random", getRandomNumber());
        params.put("terminal_type", "10");
        String url = "https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * Stage 33, sent when a stall ends. The duration check guards the division in buffered_size,
     * for example 10,000,000 bytes over 200,000 ms gives 250,000 bytes per 5 s. The caller has
     * already checked bufferStartTime and set bufferEndTime, so the buffered_time subtraction has
     * both values.
     */
    private void reportBufferEnd() {
        if (released) {
            return;
        }
        if (localPlay) {
            return;
        }
        if (duration == 0) {
            return;
        }
        long position = 0;
        try {
            position = getCurrentPosition();
        } catch (Exception e) {
            Log.e("sdk", 33 + e.getMessage());
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("stage", "33");
        if (playInfo == null) {
            params.put("upid", "");
        } else {
            params.put("upid", playInfo.getUpid());
        }
        params.put("userid", userId);
        params.put("videoid", videoId);
        params.put("play_url", stripQuery(playUrl) + "");
        params.put("play_position", position + "");
        if (streaming) {
            params.put("load_start_point",  position + "");
            // Streaming window: the load end is 10000 ms past the last seek target, capped at the
            // media length. For example, loadStartPoint 115000 with duration 120000 gives 120000.
            long mLoadEndPoint = loadStartPoint + 10000;
            if (mLoadEndPoint > duration) {
                mLoadEndPoint = duration;
            }
            params.put("load_end_point", mLoadEndPoint + "");
            params.put("buffered_size", "-1");
        } else {
            params.put("load_start_point",  position + "");
            params.put("load_end_point", (duration * bufferPercent / 100) + "");
            params.put("buffered_size", (long) fileSize * 5000 / duration + "");
        }
        params.put("buffered_time", bufferEndTime - bufferStartTime + "");
        params.put("time", getTimestamp());
        params.put("random", getRandomNumber());
        params.put("terminal_type", "10");
        String url = "https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * Stage 34 error report. The latch is set before the position is read, so even an attempt that
     * aborts on a position failure uses up the single report. Before prepare, positions are sent
     * as zeros with status "1"; after prepare, real positions are sent with status "2".
     */
    private void reportPlayType(int errorCode) {
        if (released) {
            return;
        }
        if (localPlay || playUrl == null) {
            return;
        }
        if (errorReported) {
            return;
        }
        errorReported = true;
        long position = 0;
        try {
            position = getCurrentPosition();
        } catch (Exception e) {
            Log.e("sdk", 34 + e.getMessage());
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("stage", "34");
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
            if (streaming) {
                params.put("load_start_point", position + "");
                params.put("load_end_point", position + "");
            } else {
                params.put("load_start_point", position + "");
                params.put("load_end_point", (duration * bufferPercent / 100) + "");
            }
            params.put("status", "2");
        } else {
            params.put("play_url", stripQuery(playUrl) + "");
            params.put("play_position", 0 + "");
            params.put("load_start_point", 0 + "");
            params.put("load_end_point", 0 + "");
            params.put("status", "1");
        }
        params.put("time", getTimestamp());
        params.put("random", getRandomNumber());
        params.put("terminal_type", "10");
        params.put("err_code", String.valueOf(errorCode));
        String url = "https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * Stage 35; pause sends type 0 and a resume after pause sends type 1.
     */
    private void reportPlayTypeLog(int type) {
        if (released) {
            return;
        }
        if (localPlay) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("stage", "35");
        if (playInfo == null) {
            params.put("upid", "");
        } else {
            params.put("upid", playInfo.getUpid());
        }
        params.put("userid", userId);
        params.put("videoid", videoId);
        params.put("type", type + "");
        params.put("time", getTimestamp());
        params.put("random", getRandomNumber());
        params.put("terminal_type", "10");
        String url = "https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * Stage 36, sent by the drag task 900 ms after a seek completes, with the from and to
     * positions captured in seekTo.
     */
    private void reportSeekRange() {
        if (released) {
            return;
        }
        if (localPlay) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("stage", "36");
        if (playInfo == null) {
            params.put("upid", "");
        } else {
            params.put("upid", playInfo.getUpid());
        }
        params.put("userid", userId);
        params.put("videoid", videoId);
        params.put("start_position", startPosition + "");
        params.put("end_position", endPosition + "");
        params.put("load_start_point", loadStartPoint + "");
        if (streaming) {
            long mLoadEndPoint = loadStartPoint + 10000;
            if (mLoadEndPoint > duration) {
                mLoadEndPoint = duration;
            }
            params.put("load_end_point", mLoadEndPoint + "");
        } else {
            params.put("load_end_point", (duration * bufferPercent / 100) + "");
        }
        params.put("time", getTimestamp());
        params.put("random", getRandomNumber());
        params.put("terminal_type", "10");
        String url = "https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * Stage 37, sent from applyCopy during a definition switch, after lastPlayUrl has been saved
     * and the new playUrl chosen.
     */
    private void reportSourceSwitch() {
        if (released) {
            return;
        }
        if (localPlay) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("stage", "37");
        if (playInfo == null) {
            params.put("upid", "");
        } else {
            params.put("upid", playInfo.getUpid());
        }
        params.put("userid", userId);
        params.put("videoid", videoId);
        params.put("source_url", stripQuery(lastPlayUrl));
        params.put("destination_url", stripQuery(playUrl));
        params.put("time", getTimestamp());
        params.put("random", getRandomNumber());
        params.put("terminal_type", "10");
        String url = "https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * Last speed passed to setSpeed, starting at 1.0; used to detect real changes.
     */
    float speed = 1.0f;

    /**
     * A change is reported only after prepare and only when the value differs. Going from 1.0 to
     * 1.5 reports source 1.0 and target 1.5, while a repeated 1.5 sends nothing. The field is
     * updated after the native call, so the next comparison sees the new value.
     */
    @Override
    public void setSpeed(float speed) {
        if (prepared) {
            if (this.speed != speed) {
                reportSpeedChange((float) this.speed, speed);
            }
        }
        super.setSpeed(speed);
        this.speed = speed;
    }

    private void reportSpeedChange(float sourceSpeed, float targetSpeed) {
        if (released) {
            return;
        }
        if (localPlay) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("stage", "38");
        if (playInfo == null) {
            params.put("upid", "");
        } else {
            params.put("upid", playInfo.getUpid());
        }
        params.put("userid", userId);
        params.put("videoid", videoId);
        params.put("play_url", stripQuery(playUrl));
        params.put("source_speed", String.valueOf(sourceSpeed));
        params.put("target_speed", String.valueOf(targetSpeed));
        params.put("time", getTimestamp());
        params.put("random", getRandomNumber());
        params.put("terminal_type", "10");
        String url = "https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * Stage 40, sent on completion. For streaming, the window ends 10000 ms past the current
     * position, or past the last seek target when the position is 0, and is capped at the
     * duration: position 115000 with duration 120000 gives 120000.
     */
    private void reportPlayProgress() {
        if (released) {
            return;
        }
        if (localPlay || playUrl == null) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("stage", "40");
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
            Log.e("sdk", 40 + e.getMessage());
            return;
        }
        params.put("load_start_point", loadStartPoint + "");
        if (streaming) {
            long currentPosition = getCurrentPosition();
            long mLoadEndPoint = currentPosition != 0 ? (currentPosition + 10000) : (loadStartPoint + 10000);
            if (mLoadEndPoint > duration) {
                mLoadEndPoint = duration;
            }
            params.put("load_end_point", mLoadEndPoint + "");
        } else {
            params.put("load_end_point", (duration * bufferPercent / 100) + "");
        }
        params.put("video_duration", duration + "");
        params.put("retry", 0 + "");
        params.put("time", getTimestamp());
        params.put("random", getRandomNumber());
        params.put("terminal_type", "10");
        String url = "https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(params);
        HttpUtil.sendAnalyse(url);
    }

    /**
     * Stage 77, run every 10 s by the position task. The whole body is inside the try because an
     * exception escaping a TimerTask would end the Timer thread and stop the drag task as well.
     */
    private void reportPlayPosition() {
        if (released) {
            return;
        }
        try {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("stage", "77");
            if (playInfo == null) {
                params.put("upid", "");
            } else {
                params.put("upid", playInfo.getUpid());
            }
            params.put("userid", userId);
            params.put("videoid", videoId);
            params.put("play_position", getCurrentPosition() + "");
            params.put("video_duration", duration + "");
            params.put("time", getTimestamp());
            params.put("random", getRandomNumber());
            params.put("terminal_type", "10");
            String url = "https://m-flare.bokecc.com/flash/playlog?" + HttpUtil.createQueryString(params);
            HttpUtil.sendAnalyse(url);
        } catch (Exception e) {
            Log.e("sdk", 77 + e.getMessage());
        }
    }

    /**
     * Cancels any earlier task first, so prepare and replay never leave two position tasks
     * running. The new task runs at once and then every 10000 ms on the shared timer.
     */
    private void startPositionTimer() {
        if (localPlay) {
            return;
        }
        if (positionTask != null) {
            positionTask.cancel();
        }
        positionTask = new TimerTask() {
            @Override
            public void run() {
                reportPlayPosition();
            }
        };
        timer.schedule(positionTask, 0, 10000);
    }

    private void stopPositionTimer() {
        if (localPlay) {
            return;
        }
        if (positionTask != null) {
            positionTask.cancel();
        }
    }

    /**
     * Shifts local time by the offset taken at the play-info request; if the server is 500 ms
     * ahead, every timestamp gets 500 added.
     */
    private String getTimestamp() {
        return (System.currentTimeMillis() + (serverTimeOffset)) + "";
    }

    /**
     * A random integer from 0 to 9,999,999, sent as a string with each report.
     */
    private String getRandomNumber() {
        return (int) (Math.random() * Math.pow(10, 7)) + "";
    }

    private String playId;

    /**
     * Built once per instance and then reused for every play-status report. The first part is
     * 11*3600 + 12*60 + 13 = 40333 written in base 36 ("v4d"); after an underscore comes a random
     * 0 to 999999, also in base 36.
     */
    private String getId() {
        if (playId == null) {
            int hours = 11;
            int minutes = 12;
            int seconds = 13;
            playId = Long.toString(hours * 3600 + minutes * 60 + seconds, 36) + "_" +
                    Long.toString(Math.round(Math.random() * 999999), 36);
        }
        return playId;
    }

    private String uvid;

    /**
     * SHA-1 of the device serial number, computed on first use and cached for all later reports.
     */
    private String getUvid() {
        if (uvid == null) {
            uvid = sha1Hex(HttpUtil.getSerialNumber() + "");
        }
        return uvid;
    }

    /**
     * Masking each byte with 0xFF keeps it in the range 0 to 255, and single-digit values get a
     * leading zero, so 0x0A becomes "0a". The result is 40 uppercase hex characters, or an empty
     * string if SHA-1 is unavailable.
     */
    private String sha1Hex(String decript) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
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
        }
        return "";
    }

    /**
     * Resume logging and the replay check both run before the native start, so the position timer
     * is running again when playback restarts after completion.
     */
    @Override
    public void start() throws IllegalStateException {
        if (paused) {
            reportPlayTypeLog(1);
            paused = false;
        }
        checkReplay();
        super.start();
    }

    /**
     * completed is set by the completion proxy, which also stops the position timer. Restarting
     * therefore restarts the timer and sends "replay". The drag task calls this too, so a seek
     * after completion counts as a replay.
     */
    private void checkReplay() {
        if (completed) {
            completed = false;
            startPositionTimer();
            sendPlayAction("replay");
        }
    }

    /**
     * Both reports go out before the native pause.
     */
    @Override
    public void pause() throws IllegalStateException {
        paused = true;
        sendPlayAction("pause");
        reportPlayTypeLog(0);
        super.pause();
    }

    /**
     * Pauses without any report but still sets paused, so the next start sends a resume log.
     */
    public void pauseWithoutAnalyse() {
        paused = true;
        super.pause();
    }

    /**
     * The position before the seek is captured for the seek-range report. If reading it throws,
     * the previous startPosition is kept. seekStartTime lets the info proxy tell seek-induced
     * stalls from real ones.
     */
    @Override
    public void seekTo(long msec) throws IllegalStateException {
        seekTime = System.currentTimeMillis();
        seekStartTime = System.currentTimeMillis();
        try {
            startPosition = getCurrentPosition();
        } catch (Exception e) {
        }
        endPosition = msec;
        super.seekTo(msec);
    }

    /**
     * Order matters: duration must be set before the reports that use it, and switching is cleared
     * only after the reports have checked it. Clearing backupEnabled means errors after a
     * successful prepare go straight to the caller with no backup retry. The timers are started
     * last.
     */
    private class OnPreparedProxy implements OnPreparedListener {

        @Override
        public void onPrepared(IMediaPlayer mp) {
            backupEnabled = false;
            prepared = true;
            completed = false;
            errorOccurred = false;
            duration = getDuration();
            readyTime = System.currentTimeMillis();
            reportPlayStatus(0, null);
            if (!switching) {
                reportPlayStart();
                long et = System.currentTimeMillis() - requestStartTime;
                // Elapsed time from the play-info request to prepared, logged as a successful play
                // event with the CDN host and resolved node IP.
                reportPlayEvent("play", "200", cdnHost, nodeIp, 0, et, null);
            }
            switching = false;
            startPositionTimer();
            startPlayTimer();
            startHeartbeat();
            if (preparedListener == null) {
                return;
            }
            preparedListener.onPrepared(mp);
        }
    }

    private OnPreparedListener preparedListener;

    /**
     * Every call registers a fresh proxy and keeps the given listener for forwarding; passing null
     * still leaves the proxy in place, so analytics keep running.
     */
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
        OnPreparedProxy myOnPreparedListener = new OnPreparedProxy();
        super.setOnPreparedListener(myOnPreparedListener);
    }


    private boolean completed = false;
    private OnCompletionListener completionListener;

    /**
     * The position timer is stopped on every completion. If no caller listener is stored, it
     * returns before marking completed, so the finish report and the later replay detection do not
     * happen. Otherwise finish is reported once, and not after an error or during a switch.
     */
    private class OnCompletionProxy implements OnCompletionListener {

        @Override
        public void onCompletion(IMediaPlayer mp) {
            stopPositionTimer();
            if (completionListener == null) {
                return;
            }
            if (!completed && !errorOccurred) {
                if (!switching) {
                    sendPlayAction("finish");
                    reportPlayProgress();
                }
                completed = true;
            }
            // Forwards this wrapper rather than the native instance, so the caller receives the
            // object whose overrides add the analytics.
            completionListener.onCompletion(DWIjkMediaPlayer.this);
        }
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
        OnCompletionProxy myOnCompletionListener = new OnCompletionProxy();
        super.setOnCompletionListener(myOnCompletionListener);
    }

    private OnBufferingUpdateListener bufferingListener;

    /**
     * Keeps the latest buffer percentage (0 to 100), which the reports turn into buffered bytes or
     * milliseconds.
     */
    private class OnBufferingProxy implements OnBufferingUpdateListener {

        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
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
        OnBufferingProxy myOnBufferingUpdateListener = new OnBufferingProxy();
        super.setOnBufferingUpdateListener(myOnBufferingUpdateListener);
    }

    private TimerTask dragTask;

    /**
     * Each seek completion restarts a one-shot task that runs after 900 ms, so a burst of seeks
     * produces only one report, for the last seek.
     */
    private void startDragTimer() {
        cancelDragTimer();
        dragTask = new TimerTask() {

            @Override
            public void run() {
                reportSeekRange();
                checkReplay();
                long currentTime = System.currentTimeMillis();
                // A stall that began within 1000 ms of the task run counts as a drag into
                // unbuffered media. For example, a seek completes at t, buffering starts at t+200
                // and the task runs at t+900, so the gap is 700 and "unbuffereddrag" is sent.
                if (bufferStartTime != null && Math.abs(currentTime - bufferStartTime) < 1000) {
                    sendPlayAction("unbuffereddrag");
                } else {
                    sendPlayAction("buffereddrag");
                }
            }
        };
        timer.schedule(dragTask, 900);
    }

    private void cancelDragTimer() {
        if (dragTask != null) {
            dragTask.cancel();
        }
    }

    private OnSeekCompleteListener seekListener;

    /**
     * The drag timer is started before the caller is notified, so the report happens even without
     * a caller listener.
     */
    private class OnSeekCompleteProxy implements OnSeekCompleteListener {

        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            startDragTimer();
            seekCompleteTime = System.currentTimeMillis();
            if (seekListener == null) {
                return;
            }
            seekListener.onSeekComplete(mp);
        }
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekListener = listener;
        OnSeekCompleteProxy myOnSeekCompleteListener = new OnSeekCompleteProxy();
        super.setOnSeekCompleteListener(myOnSeekCompleteListener);
    }

    private OnInfoListener infoListener;

    private class OnInfoProxy implements OnInfoListener {

        /**
         * Runs on the native player's info callback before the caller sees the event; a return
         * inside this switch only skips the rest of the analytics, not the forwarding.
         */
        private void handleInfo(IMediaPlayer mp, int what, int extra) {
            switch (what) {
                case 3:
                    reportFirstBufferFull();
                    break;
                // The heartbeat counters (blockStartTime, blockTimes) are updated for every stall.
                // The stall count and reports apply only when the stall begins more than 1000 ms
                // after the last seek started: a seek at t=5000 followed by buffering at t=5400 is
                // skipped.
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    blockStartTime = System.currentTimeMillis();
                    buffering = true;
                    blockTimes++;
                    bufferCount++;
                    bufferStartTime = System.currentTimeMillis();
                    loadStartPoint = endPosition;
                    if (bufferStartTime - seekStartTime > 1000) {
                        blockCountStat++;
                        reportBufferStart();
                        // Only the 1st and 3rd counted stalls send play-status reports; the 2nd
                        // and 4th onward send none.
                        switch (blockCountStat) {
                            case 1:
                                reportPlayStatus(1, null);
                                break;
                            case 3:
                                reportPlayStatus(3, null);
                                break;
                        }
                    }
                    break;
                // Stall time always goes into the heartbeat total. The buffer-end report then
                // needs a recorded start, is skipped when it comes within 1000 ms of the previous
                // end, and is skipped when the stall began within 1000 ms of a seek completing.
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    buffering = false;
                    long currentBlockTime = System.currentTimeMillis() - blockStartTime;
                    blockDuration += currentBlockTime;
                    if (bufferStartTime == null) {
                        return;
                    }
                    if (bufferEndTime != null) {
                        if (System.currentTimeMillis() - bufferEndTime < 1000) {
                            return;
                        }
                    }
                    bufferEndTime = System.currentTimeMillis();
                    if (bufferStartTime - seekCompleteTime > 1000) {
                        reportBufferEnd();
                    }
                    break;
            }
        }

        /**
         * Returns the caller's result, or false when no caller listener is set.
         */
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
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
        OnInfoProxy myOnInfoListener = new OnInfoProxy();
        super.setOnInfoListener(myOnInfoListener);
    }

    private final String baseUrl = "https://express.play.bokecc.com";
    private boolean directPlay = false;
    private String directUrl;

    private final int normalStatus = 2;
    private final int deletedStatus = 6;

    public static final Integer NORMAL_DEFINITION = 10;
    public static final Integer HIGH_DEFINITION = 20;

    /**
     * Set by setVideoPlayInfo; a null videoId makes prepareAsync treat playback as local. The
     * context is cleared on release.
     */
    private String videoId;
    private String userId;
    private String apiKey;
    private String verificationCode;
    private Context context;

    /**
     * Requested media mode. When null, the request goes out without a mediatype and the mode is
     * set to VIDEO.
     */
    MediaMode mediaMode;
    private PlayInfo playInfo;
    private boolean definitionsReady = false;

    /**
     * Maps from definition to copy info, filled by the play-info request. TreeMap keeps keys
     * ascending, so firstKey is the lowest definition. When both are null, the play-info task
     * issues a new request; otherwise it reuses them.
     */
    private TreeMap<Integer, PlayCopyInfo> videoCopies;
    private TreeMap<Integer, PlayCopyInfo> audioCopies;

    /**
     * Port of the local DRM server. A value of -1 makes startLocalProxyPlay return without
     * starting playback.
     */
    private int drmPort;
    /**
     * Set to the address of encrypted media, which routes prepareAsync through the local proxy.
     * startLocalProxyPlay replaces it with the proxy URL, and setDefinition and clearMediaData set
     * it back to null.
     */
    private String localPath;
    /**
     * Caller's preferred definition; it overrides the server default each time play info is
     * parsed.
     */
    private Integer defaultDefinition;

    private Thread playThread;
    /**
     * Set on errors outside a switch and cleared on prepare or setDefinition. While set, the
     * completion proxy sends no finish report.
     */
    private boolean errorOccurred = false;
    /**
     * Kept because reset detaches the surface; the backup retry and setDefinition attach it again.
     */
    private Surface surface;

    long videoReadyTime;

    /**
     * Error code sent to the caller's error listener when the local DRM server does not answer. It
     * is one of the codes for which OnErrorProxy sends no status report.
     */
    public static final int MEDIA_ERROR_DRM_LOCAL_SERVER = -15;

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
        super.setSurface(surface);
    }

    private OnErrorListener errorListener;

    OnDreamWinErrorListener dreamWinErrorListener;

    /**
     * Key of the node within a copy that applyCopy should use; setBackupPlay picks the first key
     * (primary) or the second (backup).
     */
    private Integer nodeIndex;

    /**
     * Outside a switch, the listed codes mark the player as errored without sending reports; other
     * codes send a play-status report and the stage-34 report with the extra code.
     */
    private class OnErrorProxy implements OnErrorListener {

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            if (!switching) {
                switch (what) {
                    case -38:
                    case -15:
                    case -12:
                    case -11:
                    case -10:
                        break;
                    default:
                        reportPlayStatus(2, extra);
                        reportPlayType(extra);
                        break;
                }
                errorOccurred = true;
            }
            // backupEnabled is armed by setVideoPlayInfo and disarmed on prepare, so only an error
            // before the first prepare can trigger a retry. Local play, or a failure that is
            // already on the backup node, instead disarms it, logs an internal error and lets the
            // caller's listener see the error.
            if (backupEnabled) {
                if (localPlay || backupPlay) {
                    backupEnabled = false;
                    reportInternalError(what);
                } else {
                    // Retry once on the backup node.
                    reset();
                    if (surface != null) {
                        setSurface(surface);
                    }
                    setBackupPlay(true);
                    startPlayInfoThread();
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
     * The proxy is kept in errorProxy; the caller's listener is stored for forwarding and is also
     * called directly by the DRM server check.
     */
    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
        errorProxy = new OnErrorProxy();
        super.setOnErrorListener(errorProxy);
    }

    public void setOnDreamWinErrorListener(OnDreamWinErrorListener listener) {
        dreamWinErrorListener = listener;
    }

    public String getVideoTitle() {
        if (playInfo == null) {
            return null;
        }
        return playInfo.getTitle();
    }

    public String getVideoStatusInfo() {
        if (playInfo == null) {
            return null;
        }
        return playInfo.getStatusInfo();
    }

    /**
     * Maps each copy's description to its definition key, or returns null before play info
     * arrives. Iteration goes from low to high, so if two copies share a description, the higher
     * definition wins. Direct play returns a single entry with value 10.
     */
    public Map<String, Integer> getDefinitions() {
        Map<String, Integer> definitionMap = new HashMap<String, Integer>();
        if (directPlay) {
            definitionMap.put("", 10);
        } else {
            if (videoCopies == null) {
                return null;
            }
            definitionMap = new HashMap<String, Integer>();
            for (Map.Entry<Integer, PlayCopyInfo> entry : videoCopies.entrySet()) {
                definitionMap.put(entry.getValue().getDescription(), entry.getKey());
            }
        }
        return definitionMap;
    }

    /**
     * Returns the node keys of the copy at the default definition, or of the lowest definition
     * when the default is missing. Keys come in ascending order, so index 0 is the primary node
     * and index 1 the backup. Returns null when that copy has no nodes; playInfo must already be
     * set.
     */
    private List<Integer> listDefinitionKeys(TreeMap<Integer, PlayCopyInfo> mCopyMap) {
        if (mCopyMap.containsKey(playInfo.getDefaultDefinition())) {
            return new ArrayList<Integer>(mCopyMap.get(playInfo.getDefaultDefinition()).getCopies().keySet());
        } else {
            PlayCopyInfo lastVideoCopy = mCopyMap.firstEntry().getValue();
            if (lastVideoCopy == null || lastVideoCopy.getCopies().isEmpty()) {
                Log.e("DWMediaPlayer", "");
                return null;
            }
            return new ArrayList<Integer>(lastVideoCopy.getCopies().keySet());
        }
    }

    private void setBackupNode(Integer nodeIndex) {
        this.nodeIndex = nodeIndex;
    }

    /**
     * Marks a switch so the new source is reported as a switch and start or error reports are not
     * duplicated. It clears localPath so prepareAsync does not take the proxy branch with a stale
     * path, and selects the primary node for the new definition.
     */
    public void setDefinition(Context context, int definition) throws IOException {
        switching = true;
        definitionsReady = true;
        errorOccurred = false;
        localPath = null;
        if (directPlay) {
            startPlayUrl(directUrl, false);
        } else {
            if (playInfo != null) {
                playInfo.setDefaultDefinition(definition);
            }
            setBackupPlay(false);
            // A prepared player takes a new source only from idle; reset drops its surface.
            reset();
            if (surface != null) {
                setSurface(surface);
            }
            // With videoId set and localPath cleared, this starts a play-info task. Since the
            // copies are cached, the task only runs applyCopy with the new default definition.
            prepareAsync();
        }
    }

    public int getDefinitionCode() {
        if (playInfo == null) {
            return ErrorCode.PLAY_GET_DEFINITION_ERROR.Value();
        }
        return playInfo.getCurrentDefinition();
    }

    /**
     * Three routes: a pending encrypted path goes through the local proxy, a null videoId prepares
     * whatever data source was already set, and anything else starts the background play-info
     * task. prepareStartTime is the baseline for several report durations.
     */
    @Override
    public void prepareAsync() throws IllegalStateException {
        definitionsReady = true;
        prepareStartTime = System.currentTimeMillis();
        setOption(OPT_CATEGORY_PLAYER, "soundtouch", 1);
        setOption(OPT_CATEGORY_FORMAT, "fflags", "fastseek");
        if (localPath != null) {
            try {
                startLocalProxyPlay(false);
            } catch (IOException e) {
                Log.e("DWMediaPlayer error", e.getMessage());
            }
        } else {
            if (videoId == null) {
                localPlay = true;
                Log.i("DWMediaPlayer", "local play.");
                super.prepareAsync();
            } else {
                startPlayInfoThread();
            }
        }
    }

    /**
     * Clears the cached copies so the next prepare requests play info again, resets the stall
     * count and the local flag, and, through initLogger, arms the backup retry. Call setClientId
     * before this, since initLogger reads clientId.
     */
    public void setVideoPlayInfo(String videoId, String userId, String apiKey,
                                 String verificationCode, Context context) {
        this.videoId = videoId;
        this.userId = userId;
        this.apiKey = apiKey;
        this.verificationCode = verificationCode;
        this.context = context;
        videoCopies = null;
        audioCopies = null;
        blockCountStat = 0;
        localPlay = false;
        initLogger(userId, context);
    }

    /**
     * Marks playback as local, which turns off network reports. For a file ending in ".pcm", the
     * first three bytes are read: "PCM" stores the path for proxy playback on prepare, anything
     * else sets the file as a plain data source, and an empty file is set directly.
     */
    public void setOfflineVideoPath(String path, Context context) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        localPlay = true;
        this.context = context;
        if (path.endsWith("")) {
            super.setDataSource(path);
        } else if (path.endsWith("")) {
            super.setDataSource(path);
        } else if (path.endsWith("")) {
            super.setDataSource(path);
        } else if (path.endsWith(".pcm")) {
            FileInputStream input  = null;
            try {
                input = new FileInputStream(path);
                File file = new File(path);
                if (file.length() <= 0) {
                    super.setDataSource(path);
                    return;
                }
                byte[] bytes = new byte[3];
                input.read(bytes);
                String pcm = new String(bytes);
                if ("PCM".equals(pcm)) {
                    localPath = path;
                } else {
                    super.setDataSource(path);
                }
            }catch(Exception e){
                Log.e("DWMedia Player", e + "");
                if (e instanceof HuodeException) {
                    HuodeException dreamwinException = (HuodeException)e;
                    notifyPlayError(dreamwinException.getErrorCode(), dreamwinException.getDetailMessage(),
                            dreamwinException.getMessage());
                } else {
                    notifyPlayError(ErrorCode.PLAY_OFFLINE_VIDEO_UNKNOW_ERROR, HttpUtil.
                            getDetailMessage(e), e.getLocalizedMessage());
                }
            }finally {
                if (input != null) {
                    input.close();
                }
            }
        } else {
            Log.e("DWMediaPlayer", "");
        }
    }

    public void setDRMServerPort(int drmServerPort) {
        drmPort = drmServerPort;
    }

    /**
     * Sends a HEAD request on a new thread, with redirects not followed, to learn the content
     * length. Any failure is ignored and leaves the previous fileSize. It runs alongside
     * preparation, so early reports may still see the old value.
     */
    private void fetchFileSize() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    URL url = new URL(playUrl);
                    HttpURLConnection urlConnection = SSLClient.getUrlConnection(playUrl, url);
                    urlConnection.setRequestMethod("HEAD");
                    urlConnection.setInstanceFollowRedirects(false);
                    urlConnection.connect();
                    fileSize = urlConnection.getContentLength();
                    urlConnection.disconnect();
                } catch (Exception e) {
                }
            }

        }).start();
    }

    private PlayInfoTask playInfoTask;

    /**
     * Creates a new task and thread on every call. stop() reaches only the latest task, since
     * playInfoTask is overwritten.
     */
    private void startPlayInfoThread() {
        playInfoTask = new PlayInfoTask();
        playThread = new Thread(playInfoTask);
        playThread.start();
    }

    private class PlayInfoTask implements Runnable {

        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            try {
                if (videoCopies == null && audioCopies == null) {
                    Map<String, String> paramsMap = HttpUtil.buildPlayParams(videoId, userId,
                            verificationCode, context);
                    if (mediaMode != null) {
                        paramsMap.put("mediatype", String.valueOf(mediaMode.getMode()));
                    } else {
                        mediaMode = MediaMode.VIDEO;
                    }
                    requestPlayInfo(paramsMap, apiKey);
                    // Direct play uses directUrl as it is and skips copy selection.
                    if (directPlay) {
                        startPlayUrl(directUrl, stopped);
                        return;
                    }

                    switch (mediaMode) {
                        case VIDEO:
                            if(videoCopies.isEmpty()){
                                throw new HuodeException(ErrorCode.VIDEO_COPY_IS_NULL, "videoCopyDemo is null", "");
                            }
                            break;
                        case AUDIO:
                            if (audioCopies.isEmpty()) {
                                throw new HuodeException(ErrorCode.AUDIO_COPY_IS_NULL, "audioCopyDemo is null", "");
                            }
                            break;
                        case VIDEOAUDIO:
                            if (videoCopies.isEmpty() && audioCopies.isEmpty()) {
                                throw new HuodeException(ErrorCode.COPY_IS_NULL, "copyDemo is null", "");
                            }
                            break;
                    }
                    // Play info that is not normal is rejected unless its status is 2.
                    if (!playInfo.isNormal() && playInfo.getStatus() != 2) {
                        throw new HuodeException(ErrorCode.PLAYINFO_STATUS_ERROR, "playInfo status is error "+playInfo.isNormal(), "");
                    }
                }else{
                    notifyPlayMode();
                }
                // In VIDEOAUDIO mode, the audio preference picks the map, falling back to the
                // other one when the preferred map is empty.
                if (mediaMode == MediaMode.VIDEOAUDIO) {
                    if (audioPlay) {
                        if (audioCopies.isEmpty()) {
                            applyCopy(context, playInfo.getDefaultDefinition(), videoCopies);
                        } else {
                            applyCopy(context, playInfo.getDefaultDefinition(), audioCopies);
                        }
                    } else {
                        if (videoCopies.isEmpty()) {
                            applyCopy(context, playInfo.getDefaultDefinition(), audioCopies);
                        } else {
                            applyCopy(context, playInfo.getDefaultDefinition(), videoCopies);
                        }
                    }
                } else {
                    // In other modes, audio copies are used when audio play was requested or when
                    // any audio copy exists; otherwise video copies are used.
                    if (audioPlay || (audioCopies != null && !audioCopies.isEmpty())) {
                        applyCopy(context, playInfo.getDefaultDefinition(), audioCopies);
                    } else {
                        applyCopy(context, playInfo.getDefaultDefinition(), videoCopies);
                    }
                }
            } catch (Exception e) {
                // A stopped task swallows errors, so the caller is not told about failures from a
                // playback it already stopped.
                if (stopped) {
                    return;
                }
                if (e != null) {
                    Log.e("play info error", e + "");
                    if (e instanceof HuodeException) {
                        HuodeException dreamwinException = (HuodeException)e;
                        notifyPlayError(dreamwinException.getErrorCode(), dreamwinException.getDetailMessage(),
                                dreamwinException.getMessage());
                    } else {
                        notifyPlayError(ErrorCode.PLAY_REQUEST_UNKNOW_ERROR, HttpUtil.
                                getDetailMessage(e), e.getLocalizedMessage());
                    }
                }
            }
        }

        /**
         * Set by stop() and checked after the server-time request and in applyCopy, and passed to
         * startPlayUrl, so a stopped task never sets a data source.
         */
        private boolean stopped;

        public void stop() {
            stopped = true;
        }


        /**
         * Fetches server time first for the offset and request signing, then the play info. A null
         * result, a missing response object or a result of 0 each report a video status and a
         * request failure, then throw. JSON parse errors are only logged, so whatever was parsed
         * before the error is still published below.
         */
        private void requestPlayInfo(Map<String, String> paramsMap, String apiKey)
                throws HuodeException {
            directPlay = false;
            PlayInfo playInfo = new PlayInfo();
            TreeMap<Integer, PlayCopyInfo> videoDefinitionMap = new TreeMap<Integer, PlayCopyInfo>();
            TreeMap<Integer, PlayCopyInfo> audioDefinitionMap = new TreeMap<>();
            try {
                long time = HttpUtil.getServerTime(httpsPlay);
                if(stopped){
                    return;
                }
                // For example, a server time of 1,000,500 against a local 1,000,000 gives an
                // offset of +500 ms for every later timestamp.
                serverTimeOffset = time - System.currentTimeMillis();
                requestStartTime = System.currentTimeMillis();
                String result = HttpUtil.getResult(HttpUtil.getUrl("https://p.bokecc.com/servlet/app/playinfo", httpsPlay), paramsMap,
                        apiKey, time);
                playInfoEndTime = System.currentTimeMillis();
                if (result == null) {
                    reportVideoStatus(121, "99999");
                    reportRequestFailure(106, "");
                    throw new HuodeException(ErrorCode.PLAYINFO_RESULT_IS_NULL,
                            "playinfo result is null", "Http Connection Fail.");
                }
                JSONObject obj = new JSONObject(result);
                if (obj.isNull("response")) {
                    reportVideoStatus(121, "99999");
                    reportRequestFailure(107, result);
                    throw new HuodeException(ErrorCode.HTTP_RESPONSE_ERROR, "Http Response Error. "
                            + result, "Http Response Error. " + result);
                }
                JSONObject response= obj.getJSONObject("response");
                int FAIL = 0;
                if (FAIL == response.getInt("result")) {
                    reportVideoStatus(120, "99999");
                    reportRequestFailure(108, result);
                    throw new HuodeException(ErrorCode.REQUEST_FAIL, "Invalid Request. "
                            + result, "Invalid Request. " + result);
                }
                playInfo = new PlayInfo(obj);
                reportVideoStatus(playInfo.getStatus(), playInfo.getUpid());
                int videoStatus = 0;
                videoStatus = response.getJSONObject("video").optInt("originalplay");
                videoStatus = response.getJSONObject("video").optInt("status");
                JSONArray qaArray = response.getJSONObject("video").optJSONArray("questions");
                // Status 6 (deletedStatus) aborts playback with a deleted-video error.
                if (videoStatus == deletedStatus) {
                    throw new HuodeException(ErrorCode.VIDEO_IS_DELETED, "video is deleted", "");
                }

                // Parsed only when an auth listener is set. Both enable and freetime at 0 fail
                // with an auth error; any other combination is passed to the listener along with
                // the optional marquee.
                if (response.has("authvalidate")) {
                    JSONObject authvalidate = response.getJSONObject("authvalidate");
                    if (authvalidate != null) {
                        if (authListener != null) {
                            int enable = authvalidate.optInt("enable");
                            int freetime = authvalidate.optInt("freetime");
                            String messaage = authvalidate.optString("message");
                            MarqueeInfo marqueeInfo = null;
                            if (authvalidate.has("marquee")) {
                                marqueeInfo = new MarqueeInfo();
                                JSONObject marquee = authvalidate.getJSONObject("marquee");
                                int loop = marquee.optInt("loop");
                                marqueeInfo.setLoop(loop);
                                String type = marquee.optString("type");
                                marqueeInfo.setType(type);
                                if (marquee.has("text")) {
                                    MarqueeInfo.TextBean textBean = new MarqueeInfo.TextBean();
                                    JSONObject text = marquee.getJSONObject("text");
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
                                    JSONObject image = marquee.getJSONObject("image");
                                    String image_url = image.optString("image_url");
                                    imageBean.setImage_url(image_url);
                                    int width = image.optInt("width");
                                    imageBean.setWidth(width);
                                    int height = image.optInt("height");
                                    imageBean.setHeight(height);
                                    marqueeInfo.setImageBean(imageBean);
                                }
                                if (marquee.has("action")) {
                                    JSONArray action = marquee.getJSONArray("action");
                                    ArrayList<MarqueeAction> marqueeActions = new ArrayList<MarqueeAction>();
                                    for (int i = 0; i < action.length(); i++) {
                                        MarqueeAction marqueeAction = new MarqueeAction();
                                        JSONObject actionPoint = action.getJSONObject(i);
                                        int index = actionPoint.optInt("index");
                                        marqueeAction.setIndex(index);
                                        int duration = actionPoint.optInt("duration");
                                        marqueeAction.setDuration(duration);
                                        if (actionPoint.has("start")) {
                                            JSONObject start = actionPoint.getJSONObject("start");
                                            float startXpos = (float) start.optDouble("xpos");
                                            marqueeAction.setStartXpos(startXpos);
                                            float startYpos = (float) start.optDouble("ypos");
                                            marqueeAction.setStartYpos(startYpos);
                                            float startAlpha = (float) start.optDouble("alpha");
                                            marqueeAction.setStartAlpha(startAlpha);
                                        }
                                        if (actionPoint.has("end")) {
                                            JSONObject end = actionPoint.getJSONObject("end");
                                            float endXpos = (float) end.optDouble("xpos");
                                            marqueeAction.setEndXpos(endXpos);
                                            float endYpos = (float) end.optDouble("ypos");
                                            marqueeAction.setEndYpos(endYpos);
                                            float endAlpha = (float) end.optDouble("alpha");
                                            marqueeAction.setEndAlpha(endAlpha);
                                        }
                                        marqueeActions.add(marqueeAction);
                                    }
                                    // Sorts the marquee actions in ascending order of index.
                                    if (marqueeActions.size()>1){
                                        Collections.sort(marqueeActions, new Comparator() {
                                            public int compareByIndex(MarqueeAction o1, MarqueeAction o2) {
                                                if (o1.getIndex() > o2.getIndex()) {
                                                    return 1;
                                                } else {
                                                    return -1;
                                                }
                                            }
                                            @Override
                                            public int compare(Object o, Object o1) {
                                                return compareByIndex((MarqueeAction) o, (MarqueeAction) o1);
                                            }
                                        });
                                    }
                                    marqueeInfo.setAction(marqueeActions);
                                }
                            }
                            if (enable == 0 && freetime == 0) {
                                throw new HuodeException(ErrorCode.AUTH_VERIFY_FAIL, "auth_verify_fail", "");
                            } else {
                                authListener.onAuthMsg(enable, freetime, messaage, marqueeInfo);
                            }
                        }
                    }
                }

                // A quality with mediatype "2" goes to the audio map and all others to the video
                // map, both keyed by quality number; a repeated quality number replaces the
                // earlier entry.
                JSONArray qualities = response.getJSONArray("qualities");
                for (int i = 0; i < qualities.length(); i++) {
                    JSONObject quality =qualities.getJSONObject(i);
                    PlayCopyInfo definiton = new PlayCopyInfo(quality, httpsPlay);
                    String mediaType = quality.optString("mediatype");
                    if (mediaType != null && "2".equals(mediaType)) {
                        audioDefinitionMap.put(quality.getInt("quality"), definiton);
                    } else {
                        videoDefinitionMap.put(quality.getInt("quality"), definiton);
                    }
                }

                if(hotspotListener != null){
                    parseHotspots(response);
                }
                if(qaListener != null && qaArray != null){
                    qaListener.onQAMessage(qaArray);
                }
                // The first subtitle goes to onSubtitleMsg and the second to onSecSubtitleMsg,
                // each only when a subtitle listener is set.
                JSONObject subtitle;
                if (response.has("subtitle")) {
                    subtitle = response.getJSONObject("subtitle");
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
                    subtitle = response.getJSONObject("subtitle2");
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
                    if (visitor != null && !TextUtils.isEmpty(visitor.toString())) {
                        int appearTime = visitor.optInt("appearTime");
                        String imageURL = visitor.optString("imageURL");
                        int isJump = visitor.optInt("isJump");
                        String jumpURL = visitor.optString("jumpURL");
                        String title = visitor.optString("title");
                        String visitorId = visitor.optString("visitorId");
                        JSONArray visitorMessage = visitor.optJSONArray("visitorMessage");
                        if (visitListener != null) {
                            visitListener.onVisitMsg(appearTime, imageURL, isJump, jumpURL, title, visitorId, visitorMessage);
                        }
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
            // A caller-set default definition overrides the one from the server.
            if (defaultDefinition != null) {
                playInfo.setDefaultDefinition(defaultDefinition);
            }
            // The fields are replaced only after parsing, with the local playInfo shadowing the
            // field until here. From this point the maps are non-null, which notifyPlayMode and
            // the copy choice rely on.
            DWIjkMediaPlayer.this.playInfo = playInfo;
            DWIjkMediaPlayer.this.videoCopies = videoDefinitionMap;
            DWIjkMediaPlayer.this.audioCopies = audioDefinitionMap;

            // Selects the primary node of whichever map will be used, but only when that map has
            // copies; setBackupPlay picks the map from audioPlay.
            if (audioPlay && audioCopies.size() > 0) {
                setBackupPlay(false);
            }else{
                if (videoCopies.size() > 0) {
                    setBackupPlay(false);
                }
            }
            notifyPlayMode();
        }

        /**
         * Maps mark time to description, sorted by time. It is cleared on each parse, and the
         * listener is called only when there is at least one mark.
         */
        TreeMap<Integer, String> hotspots = new TreeMap<>();
        private void parseHotspots(JSONObject response) throws JSONException {
            hotspots.clear();
            JSONArray videoMarks = response.optJSONArray("videomarks");
            if (videoMarks != null) {
                for (int i = 0; i < videoMarks.length(); i++) {
                    JSONObject videoMark = videoMarks.getJSONObject(i);
                    hotspots.put(videoMark.getInt("marktime"), videoMark.getString("markdesc"));
                }
                if (hotspots.size() > 0) {
                    hotspotListener.onHotspots(hotspots);
                }
            }
        }

        /**
         * Both maps non-empty gives VIDEOAUDIO, one non-empty gives that mode alone, and neither
         * gives null. The maps must be non-null.
         */
        private void notifyPlayMode() {
            if(playModeListener != null){
                int videoDefinitionSize = videoCopies.size();
                int audioDefinitioinSize = audioCopies.size();
                if (videoDefinitionSize > 0 && audioDefinitioinSize > 0) {
                    playModeListener.onPlayMode(MediaMode.VIDEOAUDIO);
                } else if (videoDefinitionSize > 0) {
                    playModeListener.onPlayMode(MediaMode.VIDEO);
                } else if (audioDefinitioinSize > 0) {
                    playModeListener.onPlayMode(MediaMode.AUDIO);
                } else {
                    playModeListener.onPlayMode(null);
                }
            }
        }

        /**
         * Turns a copy map into a playing URL. It falls back to the lowest definition when the
         * requested one is missing, uses nodeIndex when that node exists and the first node
         * otherwise, and routes ".pcm" URLs through the local DRM proxy.
         */
        private void applyCopy(Context context, int definition,
                               TreeMap<Integer, PlayCopyInfo> copyMap)
                throws IOException, IllegalArgumentException, SecurityException,
                IllegalStateException {
            if (stopped) {
                return;
            }
            TreeMap<Integer, String> copies = null;
            // Compared by identity, so audioPlay reflects which cached map was actually passed in.
            if (copyMap == audioCopies) {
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
                    Log.e("DWMediaPlayer",
                            "");
                    return;
                }
                copies = lastVideoCopy.getCopies();
            }
            playInfo.setCurrentDefinition(definition);
            if (switching) {
                lastPlayUrl = playUrl;
            }

            // For example, nodes {1: a, 2: b} with nodeIndex 2 give b plus the SDK version
            // parameter. Without a matching node the first node is used, and when the status is 2
            // its URL is taken without the version.
            if (nodeIndex != null && copies.containsKey(nodeIndex)) {
                playUrl = copies.get(nodeIndex) + "&version="
                        + HttpUtil.urlEncode(HttpUtil.SDK_VERSION);
                playInfo.setPriority(nodeIndex);
            } else {
                if(playInfo.getStatus() == 2){
                    playUrl = copies.firstEntry().getValue();
                }else{
                    playUrl = copies.firstEntry().getValue() + "&version="
                        + HttpUtil.urlEncode(HttpUtil.SDK_VERSION);
                }
                playInfo.setPriority(copies.firstEntry().getKey());
            }
            playUrl = HttpUtil.getUrl(playUrl, httpsPlay);
            playInfo.setPlayUrl(playUrl);
            // A caller-supplied provider may rewrite the final URL. The rewritten URL is what gets
            // played, while playInfo keeps the pre-provider one.
            if(urlProvider != null){
                playUrl = urlProvider.provideNewUrl(playUrl);
            }
            if (switching) {
                reportSourceSwitch();
            }
            if (playUrl.indexOf("") != -1) {
                streaming = true;
            }
            if (HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL) {
                Log.i("play url", playUrl);
            }

            cdnHost = extractHost(playUrl);
            if(playUrl.indexOf(".pcm") < 0){
                startPlayUrl(playUrl, stopped);
            }else{
                localPath = playUrl;
                startLocalProxyPlay(stopped);
            }
        }

    }

    /**
     * Hands a URL to the native player and starts asynchronous preparation. The file-size request
     * and the DNS lookup of the CDN host run first; the lookup blocks the calling thread.
     */
    private void startPlayUrl(String playUrl, boolean isStop) throws IllegalStateException, IOException {
        if (isStop) {
            return;
        }
        if (!streaming) {
            fetchFileSize();
        }

        if (!localPlay && !TextUtils.isEmpty(cdnHost)) {
            nodeIp = resolveIp(cdnHost);
        }
        // When a custom id is set, it is URL-encoded and added to the URL as a custom_id
        // parameter; the exact form depends on what the URL already contains.
        if(!TextUtils.isEmpty(customId)){
            if(playUrl.contains("")){
                if(playUrl.contains("version")){
                    playUrl += URLEncoder.encode("&custom_id="+ URLEncoder.encode(customId));
                }
            }else{
                if(playUrl.contains("?")){
                    playUrl += "&custom_id="+ URLEncoder.encode(customId);
                }else{
                    playUrl += "?custom_id="+ URLEncoder.encode(customId);
                }
            }
        }
        super.setDataSource(context, Uri.parse(playUrl));
        // Marks the moment the source is set; the play-start report measures from here to
        // prepared.
        videoReadyTime = System.currentTimeMillis();
        super.prepareAsync();
    }

    // Plays encrypted media through the local DRM server.
    private void startLocalProxyPlay(boolean isStop) throws IllegalArgumentException, SecurityException,
            IllegalStateException, IOException {
        if (drmPort == -1) {
            return;
        }
        checkDrmServer();
        // Wraps the encoded media address as the url parameter of a loopback request to the DRM
        // port; localPath now holds that proxy URL.
        localPath = "http://127.0.0.1:".concat(drmPort + "/?").concat("url=")
                .concat(HttpUtil.urlEncode(localPath));
        startPlayUrl(localPath, isStop);
    }

    /**
     * Does nothing when no play-error listener is set; the error is not logged here.
     */
    private void notifyPlayError(ErrorCode errorCode, String detailMessage, String message) {
        if(dreamWinErrorListener == null){
            return;
        }
        dreamWinErrorListener.onPlayError(new HuodeException(errorCode, detailMessage, message));
    }

    public void setDefaultDefinition(Integer definition) {
        defaultDefinition = definition;
    }

    /**
     * The background task is flagged after the native stop, so a play-info response that arrives
     * late does not set a new source. clearMediaData then drops the cached copies so the next
     * prepare requests them again.
     */
    @Override
    public void stop() {
        super.stop();
        if(playInfoTask!=null){
            playInfoTask.stop();
        }
        clearMediaData();
    }


    /**
     * Cancels every analytics timer and drops the cached copies and the encrypted path, so the
     * next prepareAsync starts from a fresh play-info request.
     */
    public void clearMediaData() {
        prepared = false;
        stopPositionTimer();
        cancelDragTimer();
        cancelPlayTimer();
        cancelHeartbeat();
        localPath = null;
        videoCopies = null;
        audioCopies = null;
        audioPlay = false;
    }

    /**
     * FLAG_SECURE makes Android block screenshots and screen recording of that activity's window.
     */
    public void setAntiRecordScreen(Activity activity) {
        activity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * released is set first so any reports still fired by timers or callbacks return early; after
     * that the shared timer is cancelled and the native player is released.
     */
    @Override
    public void release() {
        released = true;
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
        seekListener = null;
        timer.cancel();
    }

    // Reports a local server error when the DRM server does not answer.
    private void checkDrmServer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String urlStr = "http://127.0.0.1:" + drmPort;
                // Probes the server with a 5000 ms timeout on its own thread. No answer calls the
                // caller's error listener directly, bypassing the proxy, so there is no report and
                // no backup retry.
                String result = HttpUtil.retrieve(urlStr, 5000, null, HttpUtil.HttpMethod.GET);
                if (result == null && errorListener != null) {
                    errorListener.onError(DWIjkMediaPlayer.this, MEDIA_ERROR_DRM_LOCAL_SERVER, -1);
                }
            }
        }).start();
    }

    /**
     * Passed to the server-time request, the URL builder and each copy, so that they build https
     * or http addresses.
     */
    boolean httpsPlay = true;
    public void setHttpsPlay(boolean ifHttpsPlay) {
        httpsPlay = ifHttpsPlay;
    }

    /**
     * backupPlay records that the retry has moved to the second node. backupEnabled allows that
     * single retry before the first prepare.
     */
    private boolean backupPlay = false;
    private boolean backupEnabled = false;

    /**
     * nodeIp is resolved from cdnHost before each remote source is set; both go into play events
     * and heartbeats.
     */
    private String nodeIp = "";

    private String cdnHost = "";

    /**
     * Picks the map in use, then its node list. Backup selects the second node only when there are
     * at least two, otherwise nodeIndex is left unchanged; primary selects the first. Keys [3, 7]
     * give 7 for backup and 3 for primary.
     */
    public void setBackupPlay(boolean backup) {
        if (backup) {
            backupPlay = true;
        } else {
            backupPlay = false;
        }

        TreeMap<Integer, PlayCopyInfo> mCopyMap;
        if(audioPlay){
            mCopyMap = audioCopies;
        }else{
            mCopyMap = videoCopies;
        }
        if (mCopyMap == null) {
            return;
        }
        List<Integer> list = listDefinitionKeys(mCopyMap);
        if (list == null) {
            return;
        }
        if (backup) {
            if (list.size() > 1) {
                setBackupNode(list.get(1));
            }
        } else {
            setBackupNode(list.get(0));
        }
    }

    /**
     * Returns null until prepare completes, even after play info has arrived.
     */
    public PlayInfo getPlayInfo() {
        if (prepared) {
            return playInfo;
        }
        return null;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    String customId = "";

    /**
     * Optional hook that applyCopy calls to replace the chosen URL.
     */
    PlayUrlProvider urlProvider;

    /**
     * Returns this for chaining. The mode is sent as mediatype on the next play-info request, and
     * the listener hears which modes the copies support.
     */
    public DWIjkMediaPlayer setDefaultPlayMode(MediaMode mediaMode, OnPlayModeListener playModeListener) {
        this.mediaMode = mediaMode;
        this.playModeListener = playModeListener;
        return this;
    }

    boolean audioPlay = false;

    /**
     * A preference read when picking a copy map; applyCopy overwrites it with the type of map
     * actually used.
     */
    public DWIjkMediaPlayer setAudioPlay(boolean audioPlay) {
        this.audioPlay = audioPlay;
        return this;
    }

    OnPlayModeListener playModeListener;
    OnHotspotListener hotspotListener;
    OnQAMsgListener qaListener;
    OnSubtitleMsgListener subtitleListener;
    OnAuthMsgListener authListener;

    public void setOnHotspotListener(OnHotspotListener listener) {
        hotspotListener = listener;
    }

    public void setOnQaMsgListener(OnQAMsgListener qaListener){
        this.qaListener = qaListener;
    }

    public void setOnSubtitleMsgListener(OnSubtitleMsgListener onSubtitleMsgListener) {
        this.subtitleListener = onSubtitleMsgListener;
    }

    public void setOnAuthMsgListener(OnAuthMsgListener onAuthMsgListener) {
        this.authListener = onAuthMsgListener;
    }

    public void setOnVisitMsgListener(OnVisitMsgListener onVisitMsgListener) {
        this.visitListener = onVisitMsgListener;
    }

    private OnVisitMsgListener visitListener;

    public void setOnExercisesMsgListener(OnExercisesMsgListener listener) {
        this.exercisesListener = listener;
    }

    private OnExercisesMsgListener exercisesListener;

    /**
     * Seconds counted by PlayTimeTask while prepared. They persist across sources until
     * resetPlayedAndPausedTime is called.
     */
    private int playedTime = 0;
    private int pausedTime = 0;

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
     * Each one-second tick after prepare adds to playedTime while playing and to pausedTime while
     * not.
     */
    class PlayTimeTask extends TimerTask {
        @Override
        public void run() {
            if (prepared) {
                if (isPlaying()) {
                    playedTime++;
                }
                if (!isPlaying()) {
                    pausedTime++;
                }
            }
        }
    }

    private Timer playTimer;
    private PlayTimeTask playTimeTask;

    /**
     * Each prepare replaces the Timer and its task, so counting restarts one second after the
     * latest prepare and never runs twice at once.
     */
    private void startPlayTimer() {
        cancelPlayTimer();
        playTimer = new Timer();
        playTimeTask = new PlayTimeTask();
        playTimer.schedule(playTimeTask, 1000, 1000);
    }

    private void cancelPlayTimer() {
        if (playTimer != null) {
            playTimer.cancel();
        }
        if (playTimeTask != null) {
            playTimeTask.cancel();
        }
    }

    /**
     * Writes the caller's bitmap as JPEG at quality 100. It returns false when the file cannot be
     * opened, writing fails or the bitmap is null (the NullPointerException is caught), and always
     * closes the stream.
     */
    public boolean getVideoScreenShot(Bitmap bitmap, String outputPath) {
        FileOutputStream fos = null;
        try {
            File file = new File(outputPath);
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private final String sendDanmuUrl = "https://barrage.bokecc.com/app/receive.do?";
    private final String queryDanmuUrl = "https://barrage.bokecc.com/app/query.bo?";

    /**
     * Sends a danmu on a new thread with a 5000 ms timeout; callbacks run on that thread. An empty
     * response or an exception gives onFail, and "success" true gives onSuccess. A response
     * without a "success" field produces no callback.
     */
    public void sendDanmu(String videoId, String content, long pt, String fc, OnSendDanmuListener sendDanmuListener){
        Map<String, String> params = new LinkedHashMap<>();
        params.put("", videoId);
        params.put("content", content);
        params.put("", pt + "");
        params.put("", fc);
        final String url = sendDanmuUrl + HttpUtil.createQueryString(params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = HttpUtil.retrieve(url, 5000, null, HttpUtil.HttpMethod.GET, false);
                    if(TextUtils.isEmpty(result)){
                        if(sendDanmuListener != null){
                            sendDanmuListener.onFail("request fail");
                        }
                    }else {
                        JSONObject jsonObject = new JSONObject(result);
                        if(jsonObject.has("success")) {
                            boolean success = jsonObject.optBoolean("success");
                            if (success){
                                if(sendDanmuListener != null){
                                    sendDanmuListener.onSuccess();
                                }
                            }else {
                                if(jsonObject.has("msg")){
                                    String msg = jsonObject.optString("msg");
                                    if(sendDanmuListener != null){
                                        sendDanmuListener.onFail(msg);
                                    }
                                }else {
                                    if(sendDanmuListener != null){
                                        sendDanmuListener.onFail("send danmu fail");
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    if (sendDanmuListener != null) {
                        sendDanmuListener.onFail(e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Queries danmu for the given second on a new thread. Results go to the listener set by
     * setOnDanmuListListener. A successful response without "data" yields an empty list; failures
     * follow the same rules as sendDanmu.
     */
    public void getDanmuList(String videoId, int sec){
        Map<String, String> params = new LinkedHashMap<>();
        params.put("", videoId);
        params.put("sec", sec+"");
        final String url = queryDanmuUrl + HttpUtil.createQueryString(params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = HttpUtil.retrieve(url, 5000, null, HttpUtil.HttpMethod.GET, false);
                    if(TextUtils.isEmpty(result)){
                        if(danmuListListener != null){
                            danmuListListener.onFail("request fail");
                        }
                    }else {
                        JSONObject jsonObject = new JSONObject(result);
                        if(jsonObject.has("success")) {
                            boolean success = jsonObject.optBoolean("success");
                            if (success){
                                ArrayList<DanmuInfo> danmuInfos = new ArrayList<>();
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
                                if(danmuListListener != null){
                                    danmuListListener.onSuccess(danmuInfos);
                                }
                            }else {
                                if(jsonObject.has("msg")){
                                    String msg = jsonObject.optString("msg");
                                    if(danmuListListener != null){
                                        danmuListListener.onFail(msg);
                                    }
                                }else {
                                    if(danmuListListener != null){
                                        danmuListListener.onFail("query danmu fail");
                                    }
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

    private OnDanmuListListener danmuListListener;
    public void setOnDanmuListListener(OnDanmuListListener listListener) {
        this.danmuListListener = listListener;
    }

    /**
     * Read by initLogger as the log user id, so it must be set before setVideoPlayInfo to take
     * effect.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    private String clientId = "";



    /**
     * Arms the single backup retry and resets the heartbeat counters for the new video, then
     * initializes the log manager with the SDK version, business and the ids sent with every
     * record.
     */
    private void initLogger(String userId, Context context) {
        backupEnabled = true;
        heartbeatNum = 0;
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

    /**
     * Logs a failed play-info request as a "400" play event, with the error code and the raw
     * result as JSON data. Resolving the request host blocks the calling thread.
     */
    private void reportRequestFailure(int errorCode, String msg) {
        String cdn = extractHost("https://p.bokecc.com/servlet/app/playinfo");
        String nodeip = resolveIp(cdn);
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
        reportPlayEvent("play", "400", cdn, nodeip, 0, et, data);
    }

    /**
     * Logs a "401" play event when the backup retry is unavailable or has already failed, with the
     * player error code and the current URL.
     */
    private void reportInternalError(int what) {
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
        reportPlayEvent("play", "401", cdnHost, nodeIp, 0, et, data);
    }

    /**
     * Sends one record through the log manager; local play sends nothing, and data is added only
     * when non-empty.
     */
    private void reportPlayEvent(String event, String code, String cdn, String nodeip, int retry, long et, String data) {
        if (localPlay) {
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

    /**
     * Returns an empty string for a null or empty URL.
     */
    private String extractHost(String url) {
        if (!TextUtils.isEmpty(url)) {
            String cdn = url.substring(url.indexOf("//") + 2, url.indexOf("") + 4);
            return cdn;
        }
        return "";
    }

    /**
     * Blocking DNS lookup; returns an empty string for an empty host or an unknown one.
     */
    private String resolveIp(String cdn) {
        if (!TextUtils.isEmpty(cdn)) {
            try {
                InetAddress address = InetAddress.getByName(cdn);
                String hostAddress = address.getHostAddress();
                return hostAddress;
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * True between a buffering start and end, so a heartbeat that fires mid-stall can add the time
     * spent so far.
     */
    private boolean buffering = false;

    private int heartbeatNum = 0;

    /**
     * Milliseconds and number of stalls in the current heartbeat window; both are cleared after
     * each heartbeat.
     */
    private long blockDuration = 0;

    private int blockTimes = 0;

    /**
     * Start of the current stall, or of the current window when a heartbeat has just run;
     * buffering end measures from it.
     */
    private long blockStartTime = System.currentTimeMillis();

    /**
     * Heartbeat period in seconds, also sent in each heartbeat record.
     */
    private int heartInterval = 60;

    private Timer heartbeatTimer;

    private HeartbeatTask heartbeatTask;

    /**
     * Starts a new window and a new Timer on each prepare. The first beat comes after 60 s and
     * then every 60 s.
     */
    private void startHeartbeat() {
        buffering = false;
        blockStartTime = System.currentTimeMillis();
        cancelHeartbeat();
        heartbeatTimer = new Timer();
        heartbeatTask = new HeartbeatTask();
        heartbeatTimer.schedule(heartbeatTask, heartInterval * 1000, heartInterval * 1000);
    }

    private void cancelHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
        }
    }

    /**
     * Adds the part of a running stall that falls in this window, reports, then resets the window.
     * For example, 5000 ms already recorded plus a stall begun 20 s earlier gives 25000. Resetting
     * blockStartTime makes the rest of that stall count in the next window.
     */
    class HeartbeatTask extends TimerTask {
        @Override
        public void run() {
            heartbeatNum++;
            if (buffering) {
                long oneBlockTime = System.currentTimeMillis() - blockStartTime;
                blockDuration += oneBlockTime;
            }
            reportHeartbeat();
            blockDuration = 0;
            blockTimes = 0;
            blockStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Reports the window's stall totals and the beat number; playerstatus is 1 while playing and 0
     * otherwise.
     */
    private void reportHeartbeat() {
        if (localPlay) {
            return;
        }
        HashMap<String, Object> businessParams = new HashMap<>();
        businessParams.put("event", "heartbeat");
        businessParams.put("code", "200");
        businessParams.put("", videoId);
        businessParams.put("heartinter", heartInterval);
        businessParams.put("blockduration", blockDuration);
        businessParams.put("blocktimes", blockTimes);
        businessParams.put("num", heartbeatNum);
        if (isPlaying()) {
            businessParams.put("playerstatus", 1);
        } else {
            businessParams.put("playerstatus", 0);
        }
        businessParams.put("", cdnHost);
        businessParams.put("nodeip", nodeIp);
        CCLogManager.getInstance().logReport(businessParams);
    }

}
