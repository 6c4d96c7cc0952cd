/*
 * Runs a periodic heartbeat for a live session. startActionHeartBeat resets the static failure
 * counter and starts the service with a URL and live id. onHandleIntent builds the request options
 * and schedules a Timer that fires every 3000 ms, and each tick posts to a Handler that sends one
 * request. A success broadcasts NORMAL and clears the failure state; a failed first request
 * broadcasts FIRST_FAILED, and later failures broadcast STOP once the accumulated time reaches 55
 * s, both then calling stopActionHeartBeat. The static stopped flag, timer, timerTask and
 * failCount are shared by every instance and by the static start and stop methods.
 */
package com.bokecc.sdk.mobile.push.core.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.bokecc.sdk.mobile.push.network.DWPushHttpStatusListener;
import com.bokecc.sdk.mobile.push.network.OKHttpOptions;
import com.bokecc.sdk.mobile.push.network.OKHttpUtil;
import com.bokecc.sdk.mobile.push.tools.JsonUtil;
import com.bokecc.sdk.mobile.push.tools.LogUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class HeartBeatIntentService extends IntentService {

    private static final String TAG = HeartBeatIntentService.class.getSimpleName();
    /** 心跳总时长 */
    public static final long HEART_BEAT_STOP_TOTAL_TIME = 55 * 1000;
    /** 心跳连续失败累计的时间 */
    private long elapsedTime = 0;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Built once per START intent and reused by every tick; it is null until onHandleIntent runs.
     */
    private OKHttpOptions requestOptions;
    /** 该请求是否是登录后的第一次请求 */
    private boolean firstRequest;
    /**
     * Static so the static start and stop methods can reset it; it is null after
     * stopActionHeartBeat, which makes late response callbacks skip failure handling.
     */
    private static AtomicInteger failCount;

    /**
     * Created with the no-argument Handler constructor, so messages are handled on the Looper of
     * the thread that constructs the service, not on the Timer thread; the message what value is
     * not checked.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (stopped) {
                return;
            }

            // 第一次请求
            if (firstRequest) {
                // Clearing the flag before the request means only the first tick's request is
                // treated as first, so only its failure ends the session at once.
                firstRequest = false;
                requestHeartBeat(true, System.currentTimeMillis(), requestOptions);
            } else {
                requestHeartBeat(false, System.currentTimeMillis(), requestOptions);
            }
        }
    };
    /**
     * The static timer and task are replaced by each new instance's constructor and set to null by
     * stopActionHeartBeat.
     */
    private static Timer timer;
    private static TimerTask timerTask;
    /**
     * 是否已关闭心跳接口
     */
    private static boolean stopped;

    @Override
    public void onCreate() {
        super.onCreate();
        // The service has its context only from here on.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public HeartBeatIntentService() {
        super("HeartBeatIntentService");
        firstRequest = true;
        stopped = false;
        elapsedTime = 0;
        // A fresh Timer is needed on each construction because a cancelled java.util.Timer cannot
        // schedule again.
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                // Hands the tick to the Handler's thread, where the request is started.
                handler.sendEmptyMessage(1);
            }
        };
    }

    /**
     * 启动心跳服务，按固定间隔向给定地址发送心跳请求
     *
     * @see IntentService
     */
    public static void startActionHeartBeat(Context context, String url, String liveId) {
        LogUtil.e(TAG, "start heartbeat service");
        // Created before the service starts so response callbacks find a non-null counter from the
        // first tick.
        failCount = new AtomicInteger(0);
        Intent intent = new Intent(context, HeartBeatIntentService.class);
        intent.setAction("com.bokecc.sdk.mobile.push.core.service.action.START");
        intent.putExtra("com.bokecc.sdk.mobile.push.core.service.extra.URL", url);
        intent.putExtra("com.bokecc.sdk.mobile.push.core.service.extra.LIVE_ID", liveId);
        context.startService(intent);
    }

    public static void stopActionHeartBeat(Context context) {
        LogUtil.e(TAG, "stop heartbeat service");
        failCount = null;
        Intent intent = new Intent(context, HeartBeatIntentService.class);
        context.stopService(intent);
        // 此处很重要，即使heartbeat handler 的消息队列收到停止消息，仍然会执行后面所有的消息。所以此处需要显示结束心跳的HeartBeatIntentService
        stopped = true;
        // Cancelling the timer stops further ticks; messages already queued in the Handler are
        // then dropped by the stopped check in handleMessage.
        if (null != timer) {
            timer.cancel();
        }
        timer = null;
        timerTask = null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.bokecc.sdk.mobile.push.core.service.action.START".equals(action)) {
                final String url = intent.getStringExtra("com.bokecc.sdk.mobile.push.core.service.extra.URL");
                final String liveId = intent.getStringExtra("com.bokecc.sdk.mobile.push.core.service.extra.LIVE_ID");
                requestOptions = new OKHttpOptions.OKHttpOptionsBuilder()
                        .url(url)
                        .param("liveid", liveId)
                        .build();
                // An initial delay of 0 posts the first heartbeat at once, then every 3000 ms; the
                // Timer thread keeps running after this method returns.
                timer.schedule(timerTask, 0, 3000L);
            }
        }
    }

    private void requestHeartBeat(final boolean isFirst, final long startTime, OKHttpOptions options) {
        LogUtil.i(TAG, "-- heartbeat --");
        // Transport failures and non-OK JSON bodies are handled alike; startTime measures how long
        // this request took before it failed.
        OKHttpUtil.accessNetwork(this, options, new DWPushHttpStatusListener() {
            @Override
            public void onFailed(int errorCode, String desc) {
                if (null != failCount) {
                    // getAndIncrement passes the count of consecutive failures before this one, so
                    // the first failure after a success passes 0.
                    handleHeartBeatFailure(isFirst, failCount.getAndIncrement(), System.currentTimeMillis() - startTime);
                }
            }

            @Override
            public void onSuccessed(String response) {
                // 心跳正常
                if (JsonUtil.isOK(response)) {
                    // A good response resets both the accumulated time and the consecutive-failure
                    // counter.
                    elapsedTime = 0;
                    Intent intent = new Intent("com.bokecc.sdk.mobile.push.receiver.action.NORMAL");
                    localBroadcastManager.sendBroadcast(intent);
                    if (null != failCount) {
                        failCount.set(0);
                    }
                } else { // 心跳返回结果异常
                    if (null != failCount) {
                        handleHeartBeatFailure(isFirst, failCount.getAndIncrement(), System.currentTimeMillis() - startTime);
                    }
                }
            }
        });
    }

    private void handleHeartBeatFailure(boolean isFirst, int requestCount, long elapse) {
        // Ignores failures that arrive after the heartbeat has been stopped, so no further
        // broadcast follows a stop.
        if (stopped) {
            return;
        }
        if (isFirst) { // 首次请求失败，则通知关闭直播
            Intent intent = new Intent("com.bokecc.sdk.mobile.push.receiver.action.FIRST_FAILED");
            localBroadcastManager.sendBroadcast(intent);
            stopActionHeartBeat(this);
        } else { // 非首次心跳请求，累计到真正请求前的所有时间是否超过总时间，如果是，则通知关闭直播
            // Counts earlier failures as 3000 ms each plus this request's duration; for example
            // requestCount 18 and elapse 2000 give 53000, below 55000, while requestCount 19 and
            // elapse 1000 give 55000 and trigger STOP.
            elapsedTime = 3000L * (requestCount - 1) + elapse;
            if (elapsedTime >= HEART_BEAT_STOP_TOTAL_TIME) {
                Intent intent = new Intent("com.bokecc.sdk.mobile.push.receiver.action.STOP");
                localBroadcastManager.sendBroadcast(intent);
                stopActionHeartBeat(this);
            }
        }
    }
}
