/*
 * Measures how long an RTMP connection to each configured node takes and marks the fastest as
 * recommended. On the main thread, testSpeedForRtmpNodes resets the nodes and a shared completion
 * counter. For each node it then arms a 500 ms timeout and starts a worker thread that opens and
 * closes a publish connection. Whichever of the two settles a node first records its result under
 * a lock on that node. The caller that completes the last node picks the recommendation, calls
 * onFinish on its own thread, and clears the counter and listener so late results are dropped.
 * setRtmpNodes must be called before a test.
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

    private static ArrayList<SpeedRtmpNode> rtmpNodes;
    private static OnTestSpeedFinishListener listener;
    private static AtomicInteger completedCount;
    /**
     * A no-arg Handler is bound to the looper of the thread that loads this class; the timeouts
     * run there.
     */
    private static Handler handler = new Handler();
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private DWRtmpNodeTool(){
        throw new UnsupportedOperationException();
    }

    /**
     * The list is kept by reference, and results are written into its nodes.
     */
    public static void setRtmpNodes(ArrayList<SpeedRtmpNode> rtmpNodes) {
        DWRtmpNodeTool.rtmpNodes = rtmpNodes;
    }

    public interface OnTestSpeedFinishListener{
        void onFinish(ArrayList<SpeedRtmpNode> rtmpNodes);
        void onError(String errorMsg);
    }

    public static void testSpeedForRtmpNodes(final OnTestSpeedFinishListener listener){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DWRtmpNodeTool.listener = listener;
                // An unset or empty list reports onError instead of running a test.
                if(rtmpNodes != null && rtmpNodes.size() > 0){
                    init();
                    for (final SpeedRtmpNode rtmpNode : rtmpNodes) {
                        startSpeedTest(rtmpNode);
                    }
                } else if(listener != null){
                    DWRtmpNodeTool.listener.onError("测速节点集合不存在或者数据为空");
                }
            }
        });
    }

    private static void startSpeedTest(final SpeedRtmpNode rtmpNode) {
        scheduleTimeout(rtmpNode);

        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                // Opens in publish mode with 2 retries; a returned 0 means the connection failed.
                long handler = RtmpClient.open(rtmpNode.getRtmpPath(), true, 2);
                long time = System.currentTimeMillis() - start;
                // The test connection is only measured.
                if (handler != 0) {
                    RtmpClient.close(handler);
                }
                // Locking the node makes the worker and the timeout agree on one outcome. A node
                // that has already timed out keeps Long.MAX_VALUE and is not counted again.
                synchronized (rtmpNode) {
                    //已超时的节点不再继续处理
                    if(rtmpNode.isTimeOut()){
                        return;
                    }
                    if(handler == 0){//连接失败的设置为最大值，保证其优先级最低
                        // Long.MAX_VALUE ranks a failed node last when the recommended node is
                        // chosen.
                        rtmpNode.setConnectTime(Long.MAX_VALUE);
                    }else{
                        rtmpNode.setConnectTime(time);
                    }
                    rtmpNode.setComplete(true);
                }
                // Read once into a local because reset may null the field meanwhile; null means
                // the round has already finished.
                AtomicInteger count = completedCount;
                if(count == null){//已完成
                    return;
                }
                // getAndIncrement returns 0, 1, 2 and so on. With 3 nodes, the caller that gets 2
                // is the last to finish and ends the round.
                if(count.getAndIncrement() >= rtmpNodes.size() - 1){
                    markRecommendedNode();
                    if(listener != null){
                        listener.onFinish(rtmpNodes);
                    }
                    reset();
                }
            }
        }).start();
    }

    /**
     * The strict < keeps the first of equal times. If every node failed or timed out, all times
     * are Long.MAX_VALUE and node 0 is still marked.
     */
    private static void markRecommendedNode(){
        long temp = Long.MAX_VALUE;
        int minIndex = 0;
        for (int i = 0; i < rtmpNodes.size(); i++) {
            long connectTime = rtmpNodes.get(i).getConnectTime();
            if(connectTime < temp){
                temp = connectTime;
                minIndex = i;
            }
        }
        rtmpNodes.get(minIndex).setRecommend(true);
    }

    private static void scheduleTimeout(final SpeedRtmpNode rtmpNode) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The unlocked check skips finished nodes cheaply; the locked recheck covers a
                // worker that finishes in between.
                if(!rtmpNode.isComplete()){//超时未完成标记为超时
                    synchronized (rtmpNode) {
                        //防止已经完成被再次标记为完成
                        if(rtmpNode.isComplete()){
                            return;
                        }
                        // A node slower than 500 ms counts as timed out even if its connection
                        // later succeeds.
                        rtmpNode.setConnectTime(Long.MAX_VALUE);
                        rtmpNode.setTimeOut(true);
                        rtmpNode.setComplete(true);
                    }
                    AtomicInteger count = completedCount;
                    if(count == null){//已完成
                        return;
                    }
                    if(count.getAndIncrement() >= rtmpNodes.size() - 1){
                        markRecommendedNode();
                        if(listener != null){
                            listener.onFinish(rtmpNodes);
                        }
                        reset();
                    }
                }
            }}, 500);
    }

    /**
     * Nulling the counter makes any later worker or timeout return early.
     */
    private static void reset(){
        completedCount = null;
        listener = null;
    }

    private static void init(){
        for (SpeedRtmpNode rtmpNode: rtmpNodes) {
            rtmpNode.reset();
        }
        // Each round gets a fresh counter.
        completedCount = new AtomicInteger(0);
    }
}
