/*
 * Measures RTMP connect time for a list of speed-test nodes in parallel and marks the fastest as
 * recommended. Each round starts on the main thread, which resets the nodes and a shared counter,
 * then gives every node a connecting thread and a 500 ms timer; whichever finishes a node first
 * records its time. The completion that brings the counter to the node count picks the
 * recommendation and reports the primary nodes followed by the spare nodes. It then clears the
 * counter and listener for the next round.
 */
package com.bokecc.sdk.mobile.push.tools;

import android.os.Handler;
import android.os.Looper;

import com.bokecc.sdk.mobile.push.entity.SpeedRtmpNode;
import com.bokecc.sdk.mobile.push.rtmp.RtmpClient;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DWRtmpNodeTool {

    private static final String TAG = DWRtmpNodeTool.class.getSimpleName();

    private static final String ERROR_MESSAGE = "测速节点集合不存在或者数据为空";

    private static OnTestSpeedFinishListener listener;

    /**
     * Built with no looper argument, so the timers run on the looper of the thread that first
     * loads this class.
     */
    private static Handler handler = new Handler();
    private static Handler mMainHandler = new Handler(Looper.getMainLooper());
    private static ArrayList<SpeedRtmpNode> rtmpNodes;
    private static ArrayList<SpeedRtmpNode> spareNodes;
    private static ArrayList<SpeedRtmpNode> allNodes;
    private static AtomicInteger count;
    private static final long TIME_OUT = 500;
    private DWRtmpNodeTool() {
        throw new UnsupportedOperationException();
    }

    public static void setRtmpNodes(ArrayList<SpeedRtmpNode> rtmpNodes) {
        DWRtmpNodeTool.rtmpNodes = rtmpNodes;
    }

    public static void setSpareNodes(ArrayList<SpeedRtmpNode> spareNodes) {
        DWRtmpNodeTool.spareNodes = spareNodes;
    }

    public static void testSpeedForRtmpNodes(final OnTestSpeedFinishListener finishListener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener = finishListener;
                // With no nodes set, or an empty list, onError is called on the main thread and no
                // round starts.
                if (rtmpNodes != null && rtmpNodes.size() > 0) {
                    init();
                    for (final SpeedRtmpNode innerNode : rtmpNodes) {
                        testSpeed(innerNode);
                    }
                } else {
                    if (finishListener != null) {
                        listener.onError(ERROR_MESSAGE);
                    }
                }
            }
        });
    }

    private static void testSpeed(final SpeedRtmpNode node) {
        startTiming(node);
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                long ret = RtmpClient.open(node.getRtmpPath(), true, 2);
                long connectTime= System.currentTimeMillis() - start;
                // The connection is only timed.
                if (ret != 0) {
                    RtmpClient.close(ret);
                }
                // The node lock plus the timeout flag let only one of this thread and the timer
                // complete the node, so each node is counted once.
                synchronized (node) {
                    //超时之后不继续执行
                    if (node.isTimeOut())return;
                    // A handle of 0 means the connect failed; it is recorded as Long.MAX_VALUE so
                    // it never wins.
                    if (ret == 0) {
                        node.setConnectTime(Long.MAX_VALUE);
                    } else {
                        node.setConnectTime(connectTime);
                    }
                    node.setComplete(true);
                }
                // The counter is read into a local because the final completion sets the field to
                // null; a late caller then sees null and stops.
                AtomicInteger roundCount = count;
                if (roundCount == null) return;
                // getAndIncrement returns the number of earlier completions, so with 3 nodes the
                // calls see 0, 1 and 2, and only the third finishes the round.
                if (roundCount.getAndIncrement() >= rtmpNodes.size() - 1) {
                    chooseRecommendRtmpNode();
                    if (listener != null) {
                        allNodes = new ArrayList<>(rtmpNodes);
                        allNodes.addAll(rtmpNodes.size(),spareNodes);
                        listener.onFinish(allNodes);
                    }
                    reset();
                }
            }
        }).start();
    }

    private static void chooseRecommendRtmpNode() {
        // The smallest connect time wins and ties go to the earlier index. If every node failed,
        // all times equal Long.MAX_VALUE and index 0 is chosen. Reaching any node in NGB mode also
        // selects index 0 and ends the scan.
        int recommendNode = 0;
        long minTime = Long.MAX_VALUE;
        for (int i = 0; i < rtmpNodes.size(); i++) {
            if (rtmpNodes.get(i).isNGBMode()) {
                recommendNode = 0;
                break;
            }
            long currentTime = rtmpNodes.get(i).getConnectTime();
            if (currentTime < minTime) {
                minTime = currentTime;
                recommendNode = i;
            }
        }
        rtmpNodes.get(recommendNode).setRecommend(true);
    }

    private static void startTiming(final SpeedRtmpNode node) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The unlocked check skips nodes already done; the locked recheck covers a thread
                // that completed between the two.
                if (!node.isComplete()) {
                    synchronized (node) {
                        //可能已经超时后才执行的这段代码
                        if (node.isComplete()) return;
                        node.setConnectTime(Long.MAX_VALUE);
                        node.setTimeOut(true);
                        node.setComplete(true);
                    }
                    AtomicInteger roundCount = count;
                    if (roundCount == null) return;
                    if (roundCount.getAndIncrement() >= rtmpNodes.size() - 1) {
                        chooseRecommendRtmpNode();
                        if (listener != null) {
                            allNodes = new ArrayList<>(rtmpNodes);
                            allNodes.addAll(rtmpNodes.size(),spareNodes);
                            listener.onFinish(allNodes);
                        }
                        reset();
                    }
                }
            }
        }, TIME_OUT);
    }

    private static void reset() {
        count = null;
        listener = null;
    }

    private static void init() {
        for (SpeedRtmpNode node : rtmpNodes) {
            node.reset();
        }
        count = new AtomicInteger(0);
    }

    public interface OnTestSpeedFinishListener {
        void onFinish(ArrayList<SpeedRtmpNode> rtmpNodes);

        void onError(String error);
    }

}
