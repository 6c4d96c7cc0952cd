/*
 * Runs an Agora RTC engine on a dedicated Looper thread and funnels every engine operation through
 * that thread. run() prepares the Looper, creates the MessageHandler and the engine, then sets
 * ready and starts looping. Callers start the thread and call waitForReady before anything else,
 * because handler stays null until run assigns it. Each public operation first checks the calling
 * thread: from any other thread it packs its arguments into a Message, and the handler calls the
 * same method again on the worker, where the engine is touched. exit stops the loop and detaches
 * the handler.
 */
package com.bokecc.sdk.mobile.live.rtc;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import com.bokecc.sdk.mobile.live.logging.ELog;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.io.File;

public class WorkerThread extends Thread {
    private final Context context;
    private RtcEngine rtcEngine;
    private MessageHandler handler;
    private String appId;
    private IRtcEngineEventHandler eventHandler;
    private RtcClient.RtcConnectType connectType;
    /**
     * Set to true only after the handler and engine exist in run, and cleared again in exit;
     * waitForReady polls it.
     */
    private boolean ready;

    public WorkerThread(Context context, String appId, RtcClient.RtcConnectType connectType, IRtcEngineEventHandler eventHandler) {
        this.context = context;
        this.appId = appId;
        this.eventHandler = eventHandler;
        this.connectType = connectType;
    }

    /**
     * Builds the engine once; later calls return the existing instance. An empty appId or a
     * failing create throws a RuntimeException, which ends run before ready is set.
     */
    private RtcEngine initEngine(String appId, IRtcEngineEventHandler eventHandler) {
        if(rtcEngine == null){
            if (TextUtils.isEmpty(appId)) {
                throw new RuntimeException("NEED TO use your App ID, get your own ID at https://dashboard.agora.io/");
            }

            try {
                rtcEngine = RtcEngine.create(context, appId, eventHandler);
            } catch (Exception e) {
                throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
            }
            rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            // In audio mode, only the local video stream is muted; enableVideo below still turns
            // the video module on, so the engine setup is the same for both connect types apart
            // from this line.
            if (this.connectType == RtcClient.RtcConnectType.AUDIO) {
                rtcEngine.muteLocalVideoStream(true);
            }

            rtcEngine.enableVideo();
            rtcEngine.setLogFile(Environment.getExternalStorageDirectory() + File.separator
                    + context.getPackageName() + "/agora-rtc.log");
            // Dual-stream mode makes the engine publish a high-quality and a low-quality video
            // stream.
            rtcEngine.enableDualStreamMode(true);
        }

        return rtcEngine;
    }

    public RtcEngine getRtcEngine() {
        return rtcEngine;
    }

    /**
     * Polls the flag every 20 ms. An interrupt is only printed, and polling then goes on.
     */
    public final void waitForReady() {
        while (!ready) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void run() {
        // The Looper must exist before MessageHandler is built, because a Handler binds to the
        // Looper of the thread that creates it.
        Looper.prepare();

        handler = new MessageHandler(this);

        initEngine(appId, eventHandler);

        // Set only after both handler and engine exist, so a caller released by waitForReady can
        // post messages.
        ready = true;

        // Blocks here, dispatching posted messages, until exit quits the Looper.
        Looper.loop();
    }


    /**
     * The token, or null when it is empty, goes to the engine as its token, and info goes as the
     * uid parameter; the engine call fixes "OpenLive" as the optional info.
     */
    public final void joinChannel(String channel, String token, int info) {
        if(Thread.currentThread() != this){
            Message envelop = new Message();
            envelop.what = ACTION_JOIN_CHANNEL;
            // The two strings travel as a String[] in obj and the int travels in arg1;
            // handleMessage unpacks them in that same order.
            envelop.obj = new String [] {channel, token};
            envelop.arg1 = info;
            handler.sendMessage(envelop);
            return;
        }
        String optionalInfo = token;
        if (TextUtils.isEmpty(token))
            optionalInfo = null;
        if(rtcEngine==null){
            ELog.e("WorkerThread", "RTC engine is not initialize");
            return;
        }
        rtcEngine.enableWebSdkInteroperability(true);
        rtcEngine.enableVideo();

        rtcEngine.joinChannel(optionalInfo, channel, "OpenLive", info);
        ELog.i("WorkerThread", "start joinChannel....");
    }

    public final void leaveChannel(String channel) {
        if(Thread.currentThread() != this){
            Message envelop = new Message();
            envelop.what = ACTION_LEAVE_CHANNEL;
            envelop.obj = channel;
            handler.sendMessage(envelop);
            return;
        }
        if (rtcEngine != null) {
            // Video is disabled before leaving the channel.
            rtcEngine.disableVideo();
            rtcEngine.leaveChannel();
        }
    }

    /**
     * The cameraDirection value is passed straight to setClientRole, so it has to be a client-role
     * constant rather than a camera index.
     */
    public final void configEngine(int cameraDirection, VideoEncoderConfiguration.VideoDimensions dimension) {
        if(Thread.currentThread() != this){
            Message envelop = new Message();
            envelop.what = ACTION_CONFIG_ENGINE;
            envelop.obj = new Object[]{cameraDirection,dimension};
            handler.sendMessage(envelop);
            return;
        }
        if(rtcEngine==null){
            ELog.i("WorkerThread","mRtcEngine is not initialize");
            return;
        }
        rtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(dimension,
                    VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_24,
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE));

        rtcEngine.setClientRole(cameraDirection);
    }

    public final void preview(boolean start, SurfaceView surface, int uid) {

        if(Thread.currentThread() != this){
            Message envelop = new Message();
            envelop.what = ACTION_PREVIEW;
            // The boolean and int are boxed into Object[]; handleMessage unboxes them with casts
            // in the same positions.
            envelop.obj = new Object[]{start,surface,uid};
            handler.sendMessage(envelop);
            return;
        }
        if(rtcEngine==null){
            ELog.e("WorkerThread", "mRtcEngine is not initialize");
            return;
        }
        if (start) {
            // RENDER_MODE_HIDDEN scales the local video to fill the surface and crops whatever
            // overflows.
            rtcEngine.setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid));
            rtcEngine.startPreview();
        } else {
            rtcEngine.stopPreview();
        }
    }


    public final void exit() {
        if(Thread.currentThread() != this){
            handler.sendEmptyMessage(ACTION_WORKER_THREAD_QUIT);
            return;
        }
        ready = false;
        // Looper.quit discards any messages still queued, so operations posted after exit are
        // never run.
        Looper.myLooper().quit();

        // Clearing the handler's back reference makes any message it dispatches afterwards a
        // no-op.
        handler.detach();
    }

    /**
     * Message codes for the posted operations; each must be distinct, because handleMessage
     * switches on them.
     */
    private static final int ACTION_JOIN_CHANNEL = 0X2010;
    private static final int ACTION_LEAVE_CHANNEL = 0X2011;
    private static final int ACTION_CONFIG_ENGINE = 0X2012;
    private static final int ACTION_PREVIEW = 0X2014;

    private static final int ACTION_WORKER_THREAD_QUIT = 0X1010;             // quit the thread

    /**
     * Holds the worker through a field that detach can clear, so the handler stops calling into
     * the thread after exit.
     */
    private static final class MessageHandler extends Handler {
        private WorkerThread worker;
        MessageHandler(WorkerThread worker) {
            this.worker = worker;
        }

        public void detach() {
            this.worker = null;
        }

        @Override
        public void handleMessage(Message msg) {
            // Reads the field once into a local variable, so a detach made partway through
            // dispatch cannot turn it null mid-call.
            WorkerThread w = worker;
            if (w == null) {
                return;
            }
            // Codes that are not listed fall through the switch and are ignored.
            switch (msg.what) {
                case ACTION_JOIN_CHANNEL:
                    String[] pair = (String[]) msg.obj;
                    w.joinChannel(pair[0], pair[1], msg.arg1);
                    break;

                case ACTION_LEAVE_CHANNEL:
                    w.leaveChannel((String) msg.obj);
                    break;

                case ACTION_CONFIG_ENGINE:
                    Object[] cfg = (Object[]) msg.obj;
                    w.configEngine((int) cfg[0], (VideoEncoderConfiguration.VideoDimensions) cfg[1]);
                    break;

                case ACTION_PREVIEW:

                    Object[] prev = (Object[]) msg.obj;
                    w.preview((boolean) prev[0],(SurfaceView) prev[1], (int)prev[2]);
                    break;

                case ACTION_WORKER_THREAD_QUIT:
                    w.exit();
                    break;

            }

        }
    }

}
