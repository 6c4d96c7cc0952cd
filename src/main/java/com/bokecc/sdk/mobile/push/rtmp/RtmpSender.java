/*
 * Sends RTMP data from a dedicated HandlerThread so callers never block on the network. start
 * creates the thread and a SenderHandler with the queue capacity and metadata from StreamParams.
 * connect, send and stop then only post open, send and close messages, which the handler runs one
 * at a time on that thread. The handler tracks an IDLE, RUNNING or STOPPED state plus a count of
 * queued sends that drives getQueueUsage and congestion dropping. It reports open, write-error and
 * close results to the listener through TaskRunner. start must precede every other call except
 * getQueueUsage and getFrameRate.
 */
package com.bokecc.sdk.mobile.push.rtmp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.bokecc.sdk.mobile.push.task.TaskRunner;
import com.bokecc.sdk.mobile.push.config.StreamParams;
import com.bokecc.sdk.mobile.push.core.FrameStats;
import com.bokecc.sdk.mobile.push.core.RateCounter;
import com.bokecc.sdk.mobile.push.core.listener.DWConnectionListener;
import com.bokecc.sdk.mobile.push.tools.LogUtil;

public class RtmpSender {

    private static final String TAG = RtmpSender.class.getSimpleName();

    /**
     * Guards workThread and handler so start and release do not race with the calls that use them.
     */
    private final Object lock = new Object();

    private HandlerThread workThread;
    private SenderHandler handler;


    public void start(StreamParams params) {
        synchronized (lock) {
            workThread = new HandlerThread("DWRtmpSender,workHandlerThread");
            workThread.start();
            handler = new SenderHandler(params.senderQueueCapacity, new MetaDataBuilder(params), workThread.getLooper());
        }
    }

    public void setListener(DWConnectionListener listener) {
        synchronized (lock) {
            handler.setListener(listener);
        }
    }

    /**
     * 获取发送队列的剩余比例
     *
     * @return 剩余比例
     */
    public float getQueueUsage() {
        synchronized (lock) {
            return handler == null ? 0 : handler.getQueueUsage();
        }
    }

    /** Video frames sent per second over the last second; 0 before start(). */
    public float getFrameRate() {
        synchronized (lock) {
            return handler == null ? 0 : handler.frameStats.getFrameRate();
        }
    }


    public void connect(String url) {
        synchronized (lock) {
            handler.connect(url);
        }
    }

    public void send(RtmpPacket packet, int tag) {
        synchronized (lock) {
            handler.enqueue(packet, tag);
        }
    }

    public void stop() {
        synchronized (lock) {
            handler.stop();
        }
    }

    public void release() {
        synchronized (lock) {
            // Pending open and send messages are removed before quitSafely, so queued packets
            // never run, while a queued close still runs.
            handler.removeMessages(1);
            handler.removeMessages(2);
            workThread.quitSafely();
        }
    }


    static class SenderHandler extends Handler {

        private enum State {
            IDLE, RUNNING, STOPPED
        }

        private long rtmpHandle = 0;
        private int queueCapacity;
        private MetaDataBuilder metaDataBuilder;
        private String serverIp = null;
        private State state;

        private int queuedCount = 0;
        private final Object countLock = new Object();
        private RateCounter videoSpeedCounter = new RateCounter(3000);
        private RateCounter audioSpeedCounter = new RateCounter(3000);


        private FrameStats frameStats = new FrameStats();

        private DWConnectionListener listener;
        private final Object listenerLock = new Object();

        private int errorCount = 0;

        SenderHandler(int queueCapacity, MetaDataBuilder metaDataBuilder, Looper looper) {
            super(looper);
            this.queueCapacity = queueCapacity;
            this.metaDataBuilder = metaDataBuilder;
            this.state = State.IDLE;
        }

        public float getQueueUsage() {
            synchronized (countLock) {
                // Share of capacity still free: capacity 30 with 6 queued gives 24 / 30 = 0.8.
                // Because enqueue admits up to capacity + 1 sends, the value is clamped to 0.
                float usage = (float) (queueCapacity - queuedCount) / queueCapacity;
                if (usage <= 0f) {
                    usage = 0f;
                }
                return usage;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1: //open
                    // A second open while connected is ignored; after a close the state is STOPPED
                    // and opening again is allowed.
                    if (state == State.RUNNING) {
                        return;
                    }
                    frameStats.reset();
                    String url = (String) msg.obj;
                    // The listener gets -1 for an empty url, 1 when RtmpClient.open returns a 0
                    // handle, and 0 on success.
                    int open_state = -1;
                    if (!TextUtils.isEmpty(url)) {
                        rtmpHandle = RtmpClient.open(url, true, 1);
                        open_state = rtmpHandle == 0 ? 1 : 0;
                        if (open_state == 0) {
                            serverIp = RtmpClient.getIpAddr(rtmpHandle);
                        }
                    }
                    synchronized (listenerLock) {
                        if (null != listener) {
                            final int result = open_state;
                            final DWConnectionListener openListener = listener;
                            TaskRunner.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    openListener.onOpenConnectionResult(result);
                                }
                            });
                        }
                    }
                    if (rtmpHandle == 0) { //没有连接上
                        return;
                    }

                    // The metadata goes out as message type 0x12 with timestamp 0 before any
                    // packet, and only then does the state become RUNNING so send messages start
                    // writing.
                    byte[] meta = metaDataBuilder.build();
                    RtmpClient.write(rtmpHandle, meta, meta.length, 0x12, 0);
                    state = State.RUNNING;
                    break;

                case 2: //send
                    synchronized (countLock) {
                        // The count drops for every dequeued send, even one then skipped because
                        // the connection is not running, so it stays in step with enqueue.
                        queuedCount--;
                    }
                    if (state != State.RUNNING) {
                        return;
                    }
                    RtmpPacket packet = (RtmpPacket) msg.obj;
                    // 若缓存队列中音视频包数量>=2/3且为关键帧包，则丢弃，以进行网络质量控制（类型9为视频包）
                    if (queuedCount >= queueCapacity * 2 / 3
                            && packet.type == 9 && packet.keyFrame) {
                        LogUtil.d(TAG, "senderQueue is crowded,abandon video");//队列太多数据太大丢帧
                        break;
                    }
                    int success = RtmpClient.write(rtmpHandle, packet.data, packet.data.length, packet.type, packet.timestamp);
                    // A write result of 0 counts as a failure; errorCount grows with each
                    // consecutive failure and is passed to the listener, and any success resets it
                    // to 0.
                    if (0 == success) {
                        errorCount++;
                        synchronized (listenerLock) {
                            if (null != listener) {
                                //发送失败回调
                                TaskRunner.getInstance().post(new DWConnectionListener.DWWriteErrorRunable(listener, errorCount));
                            }
                        }
                    } else {
                        //重置错误计数器
                        errorCount = 0;
                        // Only successful writes feed the counters: type 9 adds to video bytes and
                        // the frame rate, and every other type adds to audio bytes.
                        if (packet.type == 9) {
                            videoSpeedCounter.add(packet.size);
                            frameStats.addFrame();
                        } else {
                            audioSpeedCounter.add(packet.size);
                        }
                    }
                    break;
                case 3: //close
                    // Close is skipped when already stopped or never connected, so it reports to
                    // the listener at most once per connection.
                    if (state == State.STOPPED || rtmpHandle == 0) return;
                    errorCount = 0;
                    final int close = RtmpClient.close(rtmpHandle);
                    rtmpHandle = 0;
                    serverIp = null;
                    synchronized (listenerLock) {
                        if (null != listener) {
                            final DWConnectionListener closeListener = listener;
                            TaskRunner.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    closeListener.onCloseConnectionResult(close);
                                }
                            });
                        }
                    }
                    state = State.STOPPED;
                    break;
            }
        }

        public void connect(String url) {
            // Pending opens and sends are dropped and the count zeroed under countLock, so an
            // enqueue cannot slip between the removal and the reset, and packets from an earlier
            // connection never reach the new one.
            removeMessages(1);
            synchronized (countLock) {
                removeMessages(2);
                queuedCount = 0;
            }

            sendMessage(obtainMessage(1, url));
        }

        public void stop() {
            // Pending sends are discarded as in connect, and a single close is queued behind
            // whatever message is currently running.
            removeMessages(3);
            synchronized (countLock) {
                removeMessages(2);
                queuedCount = 0;
            }

            sendEmptyMessage(3);
        }

        public void enqueue(RtmpPacket f, int id) {
            synchronized (countLock) {
                // Once the count is above capacity the packet is dropped with no report; the check
                // and the increment share countLock with the resets in connect and stop.
                if (queuedCount <= queueCapacity) {
                    sendMessage(obtainMessage(2, id, 0, f));
                    queuedCount++;
                }
            }
        }

        public void setListener(DWConnectionListener listener) {
            synchronized (listenerLock) {
                this.listener = listener;
            }
        }
    }

}
