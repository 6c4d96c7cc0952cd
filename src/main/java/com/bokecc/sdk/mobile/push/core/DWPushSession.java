/*
 * Runs a live push session as one shared singleton. login sends the credentials, keeps the
 * returned live info and node list in static fields, and speed-tests the nodes. prepare opens the
 * chat socket, binds the preview surface and builds the push client with its audio and video
 * filters. start asks the server to create a live, and once a live id comes back it begins RTMP
 * streaming. Connection callbacks, a one-shot RTMP retry timer, a periodic reconnect timer and
 * heartbeat broadcasts all read and change the shared flags connected, reconnecting and pushState.
 * The expected order of calls is login, setTextureView, prepare or start, then stop or onDestory
 * at the end.
 */
package com.bokecc.sdk.mobile.push.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.TextureView;

import com.bokecc.sdk.mobile.push.DWPushEngine;
import com.bokecc.sdk.mobile.push.chat.exception.ChatMsgIllegalException;
import com.bokecc.sdk.mobile.push.chat.listener.OnChatMsgListener;
import com.bokecc.sdk.mobile.push.chat.listener.OnChatRoomListener;
import com.bokecc.sdk.mobile.push.chat.listener.OnCustomMsgListener;
import com.bokecc.sdk.mobile.push.chat.model.ChatPrivate;
import com.bokecc.sdk.mobile.push.chat.model.ChatPublic;
import com.bokecc.sdk.mobile.push.client.DWClient;
import com.bokecc.sdk.mobile.push.core.listener.DWConnectionListener;
import com.bokecc.sdk.mobile.push.core.listener.DWOnPushStatusListener;
import com.bokecc.sdk.mobile.push.core.listener.OnLoginStatusListener;
import com.bokecc.sdk.mobile.push.core.service.HeartBeatIntentService;
import com.bokecc.sdk.mobile.push.entity.LiveMessage;
import com.bokecc.sdk.mobile.push.entity.RtmpNode;
import com.bokecc.sdk.mobile.push.entity.SpeedRtmpNode;
import com.bokecc.sdk.mobile.push.exception.DWPushException;
import com.bokecc.sdk.mobile.push.exception.DWResponseException;
import com.bokecc.sdk.mobile.push.filter.audiofilter.VolumeAudioFilter;
import com.bokecc.sdk.mobile.push.filter.videofilter.DWVideoFilter;
import com.bokecc.sdk.mobile.push.network.DWPushHttpStatusListener;
import com.bokecc.sdk.mobile.push.network.NetUtil;
import com.bokecc.sdk.mobile.push.network.OKHttpOptions;
import com.bokecc.sdk.mobile.push.network.OKHttpUtil;
import com.bokecc.sdk.mobile.push.tools.DWRtmpNodeTool;
import com.bokecc.sdk.mobile.push.tools.JsonUtil;
import com.bokecc.sdk.mobile.push.tools.LogUtil;
import com.bokecc.sdk.mobile.push.tools.SPUtil;
import com.bokecc.sdk.mobile.push.view.DWTextureView;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推流管理类
 */
public class DWPushSession extends Observable {

    // log tag
    private static final String TAG = DWPushSession.class.getSimpleName();
    /**
     * Created lazily by getInstance and never cleared in this class, so every caller shares one
     * session and its flags across pushes and across onDestory.
     */
    private static DWPushSession instance = null; // 单例对象
    private Context mContext;
    //服务器主动关闭RTMP
    public static final int RTMP_CLOSE_NO_HEART_BEAT_ACTION=1;
    /**
     * Created in prepare and set to null in onDestory; switchCamera, toggleFlashlight,
     * updateVolume and the filter updates use it directly, so they need prepare to have run.
     */
    private DWClient client;//推流客户端
    private DWTextureView textureView;//预览view
    /**
     * Set by login before the login request is sent, so they hold the submitted values even when
     * login then fails; requestLogin, buildSessionUrl and fillCreateParams read them.
     */
    private static String username;// 推流用户名称
    private static String userId;// 推流用户ID
    private static String roomId;// 聊天室ID(频道号)
    /**
     * rtmpTimer is the one-shot check from scheduleRtmpRetry and pushTimer the periodic one from
     * scheduleReconnectTimer; onOpenConnectionResult cancels both once an open attempt answers.
     */
    private Timer rtmpTimer;//RTMP重连定时器
    private Timer pushTimer;//推流定时器
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null only while a create request is in flight: start returns early while it is set, both
     * create callbacks clear it, and onDestory cancels it.
     */
    private volatile Call createCall=null;//create请求是否执行
    private HeartbeatReceiver heartbeatReceiver;
    /**
     * Filled from the create response; it keys the saved pause time, is handed to the heartbeat
     * service and is sent with the stop request.
     */
    private String liveId;// 推流直播ID
    /**
     * Guards the timeout and heartbeat failure reports so the listener hears at most one of them
     * per push; start re-arms it.
     */
    private volatile boolean failureNotified = false;
    /**
     * 业务参数 开始
     **/
    private int recommendIndex = 0; // 推荐节点
    private DWConnectionListener connectionListener;
    /**
     * 1 until the first successful RTMP open of a push, which starts the heartbeat and sets 2; it
     * is also passed to scheduleReconnectTimer, where 1 gives a 10 s timeout and 2 a 50 s one.
     */
    private int heartbeatMode = 1;
    private RtmpNode selectedRtmpNode;//选择的推流节点
    private static LiveMessage liveMessage; // 登录后获取的直播信息
    private DWPushConfig pushConfig;
    private boolean configReady = false; // 使用前，必须初始化 //配置信息
    private boolean prepared = false;// 是否调用过prepare()函数
    /**
     * Set true on any open result, success or failure, so the retry timer knows an answer came
     * back; connected is set only when the result is 0.
     */
    private boolean rtmpConnected = false; // RTMP流是否连通
    private boolean connected = false; //服务器端是否连通
    /**
     * While true, reconnect drops further requests; it is cleared by an open result or by the
     * retry timer when no result arrived.
     */
    private boolean reconnecting = false; //是否在重新连接中
    private boolean paused = false;// 是否调用过onPause()函数
    private boolean resuming = false; // 从onPause进入onResume，需要发送一次心跳
    private OnChatMsgListener chatMsgListener; // 聊天（私聊/广播）消息接收监听器
    private OnCustomMsgListener customMsgListener; // 自定义消息接收监听器
    /**
     * Created anew by each start and cleared in onDestory; it maps a recipient id to the name
     * given in sendMsgToOne.
     */
    private ConcurrentHashMap<String, String> privateChatNames; // 私聊监听器对接时，动态获取对方名称
    private Timer qualityTimer; // 网络质量监控定时器
    private DWOnPushStatusListener pushStatusListener;
    private SPUtil spUtil;
    private Handler mainHandler;
    private static ArrayList<SpeedRtmpNode> rtmpNodes; // RTMP测速结果列表
    /**
     * Each grows by 5000 per reconnect timer tick while the network is down and is compared with
     * its own limit.
     */
    private long pushTimeoutElapsed = 0; // 推流超时计时
    private long rtmpTimeoutElapsed = 0; // RTMP超时计时
    private static String publisherName;// 推流用户名称
    private static String publisherId;// 推流用户ID
    /**
     * -1 while a push runs (or none has stopped yet), 0 after stop, 1 after the heartbeat is lost;
     * the timers reconnect only at -1, and onCloseConnectionResult reports only at 0 or 1.
     */
    private int pushState = -1; // 推流状态
    /**
     * These three levels stay within 1..10 through setBeautifulLevel, default to 5, and are reset
     * by stop and onDestory.
     */
    private int whiteLevel = 5;//美白级别
    private int pinkLevel = 5;//粉嫩级别
    private int skinBlurLevel = 5;//磨皮级别
    private Bitmap icon;
    private Rect iconRect;
    /**
     * Kept within 0..10 by setVolume; any other value becomes 1, which is also the default
     * restored by stop and onDestory.
     */
    private int volume=1;//mic音量
    private DWVideoFilter videoFilter;
    /**
     * Decides whether buildVideoFilter attaches the filter to the client; openBeauty and
     * closeBeauty flip it, and the update methods do nothing while it is false.
     */
    private AtomicBoolean beautyOn = new AtomicBoolean(true);// 是否开启美颜
    private Socket socket;
    private PusherSocketManager socketManager;//soket管理
    private OnChatRoomListener chatRoomListener;
    /**
     * Time of the last room count request that was sent; getRoomUserCount compares the current
     * time with it.
     */
    private long lastRoomCountTime = 0; // 用于限制请求频率
    /**
     * Takes the context and the preference store from DWPushEngine, so the engine must be
     * initialised; the main-looper handler carries results from network and socket threads to the
     * UI thread.
     */
    private DWPushSession() {
        mContext = DWPushEngine.getInstance().getContext();
        mainHandler = new Handler(Looper.getMainLooper());
        spUtil = DWPushEngine.getInstance().getSPUtil();
    }

    /**
     * Throws code 1 when DWPushEngine was never initialised, before any instance is created.
     */
    public static DWPushSession getInstance() {
        if (null == DWPushEngine.getInstance()) {
            throw new DWPushException(1, "没有调用DWPushEngine.init()");
        }

        // double-checked locking
        if (instance == null) {
            synchronized (DWPushSession.class) {
                if (instance == null) {
                    instance = new DWPushSession();
                }
            }
        }

        return instance;
    }

    /**
     * 推流Lifecycle onResume
     */
    public void onResume() {
        // Acts only after onPause set paused; paused is cleared at the end whichever branch ran.
        if (paused) {
            if (client == null) {
                throw new NullPointerException("DWClient is null");
            }

            // 1. 推流sdk恢复
            client.onResume();

            // 2. 判断onPause和onResume时间间隔是否大于55s
            long lastPauseTime = (Long) spUtil.get("cc_push_pause_time_" + liveId, Long.MAX_VALUE);
            long currentResumeTime = System.currentTimeMillis();
            long sub = currentResumeTime - lastPauseTime;


            // Example: paused at 100000 ms and resumed at 160000 ms gives 60000, which is at least
            // 55000, so the failure is reported and streaming does not restart.
            if (sub >= 55 * 1000) {
                LogUtil.e(TAG, " resumed push failed");
                if (null != pushStatusListener) {
                    pushStatusListener.onFailed("长时间没有推流");
                }
            } else {
                if (!configReady) {

                    LogUtil.e(TAG, " resumed push failed");
                    if (null != pushStatusListener) {

                        pushStatusListener.onFailed("推流配置失败!!!");
                    }

                    return;
                }

                // 3. 标识resume状态
                resuming = true;
                // resuming makes the next successful open restart the heartbeat service, which
                // onPause stopped.
                LogUtil.i(TAG, "resume push");

                // Streams again to the rtmpUrl built by the earlier create, and reconnects the
                // socket that onPause disconnected.
                startStreamingNow();
                socketManager.connect(socketListener);
            }
        }
        paused = false;
    }

    /**
     * 推流Lifecycle onPause,暂停推流并停止心跳服务
     */
    public void onPause() {
        // 已停止推流,则不处理
        if (pushState != 0) {
            // 1. 推流sdk暂停
            if (client != null) {
                LogUtil.i(TAG, "pause push");
                // Streaming stops but the client is kept, so onResume can restart it with the same
                // config.
                client.stopStreaming();
            }

            // 2. 保存onPause时间
            spUtil.put("cc_push_pause_time_" + liveId, System.currentTimeMillis());

            // 3. 停止HeartBeatIntentService服务
            HeartBeatIntentService.stopActionHeartBeat(mContext);
            if (socketManager != null) {
                socketManager.disconnectSocket();
            }
            // Skipped after stop, when pushState is 0; otherwise the saved time lets onResume
            // judge the length of the pause.
            paused = true;
        }
    }

    /**
     * 推流Lifecycle onDestroy,释放资源
     */
    public void onDestory() {
        // 释放推流、预览、滤镜相关资源
        //客户端是否连接
        connected = false;
        //application 是否进入后台
        paused = false;
        //配置是否完成
        configReady = false;
        //是否调用过Prepare方法
        prepared = false;
        // Tunable settings return to their defaults, so the next prepare builds a fresh filter and
        // audio scale from them.
        volume=1;//麦克风音量
        skinBlurLevel = 5;//磨皮级别
        whiteLevel = 5;//美白级别
        pinkLevel = 5;//粉嫩级别
        if (videoFilter != null) {
            // The video core destroys its filter on its own GL thread (client.destroy below).
            videoFilter = null;
        }

        if (client != null) {
            // The client is released here, and the next prepare creates a new one.
            client.destroy();
            client = null;
        }

        // -1 and heartbeat mode 1 are the same starting values that start sets.
        pushState = -1;

        heartbeatMode = 1;

        // 销毁广播接收 (prepare registers it)
        if (localBroadcastManager != null) {
            // Undoes the registration made by prepare; when prepare never ran, the manager is null
            // and this is skipped.
            localBroadcastManager.unregisterReceiver(heartbeatReceiver);
        }

        // 释放聊天相关资源
        chatMsgListener = null;
        if (privateChatNames != null) {
            privateChatNames.clear();
            privateChatNames = null;
        }
        if (socketManager != null) {
            // Releases the socket manager; prepare fetches it again with getInstance.
            socketManager.release();
            socketManager = null;
        }
        // Cancels a create request still in flight and drops the reference, so a later start is
        // not blocked by it.
        if (null != createCall) {
            if (!createCall.isCanceled()) {
                createCall.cancel();
            }
            createCall = null;
        }
    }

    /**
     * 登录直播,需要输入参数校验
     *
     * @param ui       推流用户ID
     * @param roomid   聊天室ID
     * @param userName 用户名称
     * @param pw       房间密码
     * @throws DWPushException 登录异常
     */
    public void login(String ui, String roomid, String userName, String pw,
                      OnLoginStatusListener loginStatusListener) throws DWPushException {
        // All four arguments must be non-empty; otherwise code 2 is thrown before any field
        // changes.
        if (TextUtils.isEmpty(ui) || TextUtils.isEmpty(roomid)
                || TextUtils.isEmpty(userName) || TextUtils.isEmpty(pw)) {
            throw new DWPushException(2, "参数有空值");
        }

        // Stored before the request goes out, so requestLogin and the later create parameters read
        // them from these fields.
        userId = ui;
        username = userName;
        roomId = roomid;
        requestLogin(userName, pw, loginStatusListener);
    }

    /**
     * 发起登录直播请求
     *
     * @param userName 用户名称
     * @param pw       房间密码
     */
    private void requestLogin(String userName, String pw,
                              final OnLoginStatusListener loginStatusListener) {
        // Form fields for the login request; role and client are fixed values sent with every
        // login.
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", userId);
        params.put("roomid", roomId);
        params.put("role", "0");
        params.put("name", userName);
        params.put("passwd", pw);
        params.put("client", "10");
        OKHttpOptions opt = new OKHttpOptions.OKHttpOptionsBuilder()
                .url("https://login.push-service.example/api/view/login/publisher")
                .params(params)
                .build();
        OKHttpUtil.accessNetwork(DWPushEngine.getInstance().getContext(), opt,
                new DWPushHttpStatusListener() {

                    @Override
                    public void onFailed(int ret, String message) {
                        // Failure reaches the login listener on the main thread with code 3.
                        final DWPushException exception = new DWPushException(3,
                                message);
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (loginStatusListener != null) {
                                    loginStatusListener
                                            .failed(exception);
                                }
                            }
                        });
                    }

                    @Override
                    public void onSuccessed(final String jsonStr) {

                        try {

                            // Parsing may throw DWResponseException or JSONException; both reach
                            // the listener as code 4, called directly on the HTTP callback's
                            // thread rather than posted.
                            liveMessage = JsonUtil.parseLoginMsg(jsonStr);

                            // ---------登录数据保存到静态变量----------
                            rtmpNodes = new ArrayList<SpeedRtmpNode>();
                            // 推流用户ID
                            publisherId = liveMessage.getPublisher().getId();
                            // 推流用户名
                            publisherName = liveMessage.getPublisher().getName();
                            RtmpNode node = null;
                            SpeedRtmpNode speedNode = null;
                            int index = 0;
                            for (Iterator<RtmpNode> iterator = liveMessage.getRtmpNodes()
                                    .iterator(); iterator.hasNext(); ) {
                                node = iterator.next();
                                speedNode = new SpeedRtmpNode();
                                speedNode.setIndex(index++);
                                speedNode.setComplete(false);
                                speedNode.setTimeOut(false);
                                speedNode.setRecommend(false);
                                speedNode.setConnectTime(0);
                                speedNode.setDesc(node.getDesc());
                                rtmpNodes.add(speedNode);
                                speedNode.setRtmpPath(node.getUrl()
                                        + "_speedtest?token="
                                        + node.getToken());
                            }

                            // The same list object is kept in the static rtmpNodes field and
                            // handed to the tool for testing.
                            DWRtmpNodeTool.setRtmpNodes(rtmpNodes);

                            // RTMP测速
                            testRtmpNodeSpeed(loginStatusListener);

                        } catch (DWResponseException e) {
                            LogUtil.i(TAG, e.getCode() + "-" + e.getMessage());
                            e.printStackTrace();
                            if (loginStatusListener != null) {
                                loginStatusListener.failed(new DWPushException(4,
                                        e.getMessage()));
                            }
                        } catch (JSONException e) {
                            if (loginStatusListener != null) {
                                loginStatusListener.failed(new DWPushException(4,
                                        e.getMessage()));
                            }
                        }
                    }
                });
    }

    /**
     * 发起多节点测速
     */
    private void testRtmpNodeSpeed(final OnLoginStatusListener loginStatusListener) {
        // Login success is reported only after the speed test finishes; a test error reaches the
        // listener as code 7 on the main thread.
        DWRtmpNodeTool.testSpeedForRtmpNodes(new DWRtmpNodeTool.OnTestSpeedFinishListener() {

            @Override
            public void onFinish(ArrayList<SpeedRtmpNode> rtmpNodes) {
                // The first node marked recommended wins; when none is marked, recommendIndex
                // keeps its earlier value.
                for (SpeedRtmpNode rtmp : rtmpNodes) {
                    if (rtmp.isRecommend()) {
                        recommendIndex = rtmp.getIndex();
                        break;
                    }
                }
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (loginStatusListener != null) {
                            loginStatusListener.successed();
                        }
                    }
                });
            }

            @Override
            public void onError(final String message) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (loginStatusListener != null) {
                            loginStatusListener.failed(new DWPushException(
                                    7, message));
                        }
                    }
                });
            }
        });
    }

    /**
     * 构造Socket连接URL
     *
     * @param liveMessage 直播基本信息对象
     * @return URL
     */
    private String buildSessionUrl(LiveMessage liveMessage) {
        return new StringBuilder(DWPushEngine.getInstance().isSecure() ? "https://" : "http://")
                .append(liveMessage.getPushUrl())
                .append("/")
                .append(roomId)
                .append("?sessionid=")
                .append(liveMessage.getPublisher().getSessionId())
                .append("&platform=2&terminal=1")
                .toString();
    }

    /**
     * 连接bindSocket
     */
    private void bindSocketListener() {
        // 连接socket
        socketManager.connect(socketListener);
    }

    /**
     * The event handlers are registered each time a connection attempt begins, both for prepare
     * and for onResume; onConnected does nothing.
     */
    private PusherSocketManager.ConnectionListener socketListener = new PusherSocketManager.ConnectionListener() {
        @Override
        public void onConnected() {

        }

        @Override
        public void onConnecting() {
            // 注册kickOut事件监听,事件名: "kick_out"
            registerKickOutHandler();
            // 注册消息监听
            registerChatHandlers();
            // 注册聊天室当前人数扫描
            registerRoomCountHandler();
        }
    };

    /**
     * 注册被踢事件
     */
    private void registerKickOutHandler() {
        // A kick_out event notifies this session's observers on the main thread; what happens next
        // is up to them.
        socket.on("kick_out", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        notifyObservers();
                    }
                });
            }
        });
    }

    /**
     * 注册直播间成员数事件监听
     *
     * @param onChatRoomListener
     */
    public void setOnChatRoomListener(OnChatRoomListener onChatRoomListener) {
        chatRoomListener = onChatRoomListener;
    }

    /**
     * Throttles requests to one per 5000 ms. Example: calls at 0, 3000 and 5000 ms send at 0 and
     * 5000 only. The count comes back through the room_user_count handler, and synchronized keeps
     * the check and the update of lastRoomCountTime together.
     */
    public synchronized void getRoomUserCount() {
        long now = System.currentTimeMillis();
        long mix = 5000;
        long sub = now - lastRoomCountTime;
        if (sub >= mix) {
            lastRoomCountTime = now;
            socket.emit("room_user_count");
        }
    }

    /**
     * 获取当前推流用户ID
     *
     * @return
     */
    public String getUserId() {
        // Returns the publisher id from the login response, not the id passed to login; it is null
        // before login and after release.
        return publisherId;
    }

    /**
     * 绑定聊天（私聊/广播）消息接收监听器
     *
     * @param onChatMsgListener
     */
    public void setOnChatMsgListener(OnChatMsgListener onChatMsgListener) {
        this.chatMsgListener = onChatMsgListener;
    }

    /**
     * 绑定自定义消息接收监听器
     *
     * @param onCustomMsgListener
     */
    public void setOnCustomMsgListener(OnCustomMsgListener onCustomMsgListener) {
        this.customMsgListener = onCustomMsgListener;
    }


    /**
     * 发送公聊消息
     *
     * @param message 消息内容
     * @throws ChatMsgIllegalException 消息异常
     */
    public void sendChatMsgToAll(String message) throws ChatMsgIllegalException {
        // The text is validated and then sent as a plain string under chat_message.
        validateChatMessage(message);
        emitSocketEvent("chat_message", message);
    }

    /**
     * 发送私聊消息
     *
     * @param toUserId   接收用户ID
     * @param toUserName 接收用户名称
     * @param message    消息内容
     * @throws ChatMsgIllegalException 消息异常
     */
    public void sendMsgToOne(String toUserId, String toUserName, String message)
            throws ChatMsgIllegalException {

        // 推流用户不能给自己发消息
        if (publisherId.equalsIgnoreCase(toUserId)) {
            // A message to the publisher's own id, compared ignoring case, is dropped before
            // validation, so it raises no exception.
            return;
        }

        validateChatMessage(message);

        // The send time is formatted as hours, minutes and seconds, for example "14:03:09", in the
        // default locale.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String chatTime = format.format(System.currentTimeMillis());

        JSONObject obj = new JSONObject();
        try {
            obj.put("fromuserid", publisherId);
            obj.put("fromusername", publisherName);
            obj.put("fromuserrole", "publisher");
            obj.put("touserid", toUserId);
            obj.put("msg", message);
            obj.put("time", chatTime);
            // The recipient's name is remembered before emitting, so the private_chat_self echo of
            // this message can show it.
            privateChatNames.put(toUserId, toUserName);
            emitSocketEvent("private_chat", obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty message throws, as does one longer than 300 characters; exactly 300 passes.
     */
    private void validateChatMessage(String message) throws ChatMsgIllegalException {
        if (TextUtils.isEmpty(message)) {
            throw new ChatMsgIllegalException("禁止发送空消息");
        }

        if (message.length() > 300) {
            throw new ChatMsgIllegalException("聊天内容超出字符限制");
        }
    }

    /**
     * 发送信息
     */
    private void emitSocketEvent(String event, String message) {
        // An empty event name throws; the message is logged before it is emitted.
        if (TextUtils.isEmpty(event)) {
            throw new NullPointerException();
        }
        LogUtil.i(TAG, message);
        socket.emit(event, message);
    }


    /**
     * 注册当前聊天室人数事件监听
     */
    private void registerRoomCountHandler() {
        socket.on("room_user_count",
                new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {
                        // The payload is expected as a string holding the count.
                        String data = (String) args[0];

                        // Only all-digit strings pass: "42" becomes 42, while "4a" or an empty
                        // string is logged and dropped.
                        if (TextUtils.isEmpty(data) || !data.matches("[0-9]+")) {
                            LogUtil.e(TAG, "room user count data is error");
                            return;
                        }
                        final String result = data;

                        mainHandler.post(
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        if (chatRoomListener != null) {
                                            chatRoomListener
                                                    .onRoomUserCountUpdate(Integer
                                                            .parseInt(result));
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * 注册所有事件监听
     */
    private void registerChatHandlers() {

        // 公聊信息
        socket.on("chat_message",
                new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {
                        String data = (String) args[0];
                        try {
                            // Parsed on the socket's thread; a parse failure is only printed, and
                            // the listener is read when the posted task runs.
                            final ChatPublic chatPublic = JsonUtil.parsePublicMsg(data);
                            mainHandler.post(
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            if (chatMsgListener != null) {
                                                // The last argument is true when the sender is this
                                                // publisher.
                                                chatMsgListener
                                                        .onReceivedPublic(
                                                                chatPublic.getFrom(),
                                                                chatPublic.getMsg(),
                                                                publisherId
                                                                        .equals(chatPublic.getFrom()
                                                                                .getUserId()));
                                            }
                                        }
                                    });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        // 私聊信息
        socket.on("private_chat",
                new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {
                        final String data = (String) args[0];
                        // private_chat carries messages from others, and private_chat_self carries
                        // the publisher's own sent messages; both are parsed later on the main
                        // thread.
                        handlePrivateChat(data, false);
                    }
                });

        socket.on("private_chat_self",
                new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {
                        final String data = (String) args[0];
                        handlePrivateChat(data, true);
                    }
                });

        // 自定义消息
        socket.on("custom_message",
                new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {
                        String data = (String) args[0];

                        try {
                            // An empty parsed message is not delivered.
                            final String msg = JsonUtil.parseCustomMessage(data);
                            if (!TextUtils.isEmpty(msg)) {
                                mainHandler.post(
                                        new Runnable() {

                                            @Override
                                            public void run() {
                                                if (customMsgListener != null) {
                                                    customMsgListener.onReceived(msg);
                                                }
                                            }
                                        });
                            }

                        } catch (JSONException e) {
                            LogUtil.e(TAG, "parseCustomMessage - " + e.getMessage());
                        }
                    }
                });
    }

    /**
     * Parsing and delivery both run on the main thread, and any exception there, from parsing or
     * from the name lookup, goes to the listener's onError with a fallback text when it has no
     * message.
     */
    private void handlePrivateChat(final String data, final boolean isPublisher) {
        mainHandler.post(
                new Runnable() {

                    @Override
                    public void run() {
                        try {
                            final ChatPrivate chatPrivate = JsonUtil.parsePrivateMsg(data);

                            // 对接讲师端时，需要取出对方昵称
                            if (isPublisher) {
                                // For the publisher's own echo, the recipient name comes from
                                // privateChatNames and is null when the message was not sent
                                // through sendMsgToOne.
                                String toUserName = privateChatNames
                                        .get(chatPrivate.getTo().getUserId());
                                chatPrivate.getTo().setUserName(toUserName);
                            }

                            if (chatMsgListener != null) {
                                chatMsgListener
                                        .onReceivedPrivate(chatPrivate.getFrom(),
                                                chatPrivate.getTo(), chatPrivate.getMsg(),
                                                isPublisher);
                            }
                        } catch (Exception e) {
                            if (chatMsgListener != null) {
                                String errorMsg = e.getMessage();
                                if (TextUtils.isEmpty(errorMsg)) {
                                    errorMsg = "未知的错误信息";
                                }
                                chatMsgListener.onError(errorMsg);
                            }
                        }
                    }
                });
    }

    /**
     * 清除所有本次保存的数据
     */
    public void release() {
        // Clears the login data; after this the room getters throw until the next login.
        liveMessage = null;
        userId = null;
        roomId = null;
        publisherName = null;
        publisherId = null;
        rtmpNodes = null;
    }

    /**
     * 绑定预览View到推流客户端
     */
    private void bindPreviewSurface() {

        // Surface events go to the client only when it exists, since the surface can appear before
        // prepare or outlive onDestory.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if (client != null)
                    client.startPreview(surface, width, height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                if (client != null)
                    client.updatePreview(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (client != null)
                    client.stopPreview();
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    /**
     * 实例化公共的 MediaConnection Listener
     */
    private void createConnectionListener() {
        // One listener is built per prepare and attached to that prepare's client.
        connectionListener = new DWConnectionListener() {

            /**
             * RTMP流连接结果，失败时重连
             */
            @Override
            public void onOpenConnectionResult(int result) {
                // The attempt has concluded, so the reconnect guard and both timers are cleared
                // whatever the result.
                rtmpConnected = true;//rtmpConnected设置为已连接
                reconnecting = false;
                if (pushTimer != null) {
                    pushTimer.cancel();//取消scheduleReconnectTimer()定时器
                    pushTimer = null;
                }
                if (rtmpTimer != null) {
                    rtmpTimer.cancel();//取消scheduleRtmpRetry()定时器
                    rtmpTimer = null;
                }

                // RTMP流连通成功
                if (result == 0) {

                    // A result of 0 means the stream opened; the 50 s timeout count starts over.
                    connected = true;
                    rtmpTimeoutElapsed = 0l;

                    // 第一次连通，发心跳
                    if (heartbeatMode == 1 || resuming) {
                        // The heartbeat starts on the first success of a push or after a resume;
                        // mode 2 keeps later reconnects from restarting it.
                        HeartBeatIntentService.startActionHeartBeat(mContext,
                                "https://api.push-service.example/api/live/heartbeat", liveId);
                        resuming = false;
                        heartbeatMode = 2;
                    }

                    if (pushStatusListener != null) {
                        pushStatusListener.onSuccessed();
                    }

                } else {
                    // 判断网络是否可用
                    if (NetUtil.isNetworkAvailable(mContext)) {
                        // With the network up, the client retries at once; otherwise the periodic
                        // timer waits, with the current mode picking its timeout.
                        reconnect();//重新连接
                    } else {
                        if (pushStatusListener != null) {
                            pushStatusListener.onDisconnected();
                        }
                        scheduleReconnectTimer(heartbeatMode);//打开其他形式重连
                    }
                }

            }

            /**
             * RTMP流发生异常,进行重连
             */
            @Override
            public void onWriteError(int time) {
                // 写入错误达到9次时重连
                if (time == 9
                        ) {
                    // This runs only when the error count equals 9, and the listener hears
                    // onDisconnected only if the stream was connected, so one drop gives one
                    // notification.
                    if (pushStatusListener != null && connected) {
                        pushStatusListener.onDisconnected();
                    }
                    connected = false;
                    if (NetUtil.isNetworkAvailable(mContext)) {
                        LogUtil.i(TAG, "onWirteError - reconnect");
                        reconnect();
                    } else {
                        LogUtil.i(TAG, "onWirteError - startTimeing");
                        scheduleReconnectTimer(heartbeatMode);
                    }
                }
            }

            /**
             * RTMP连接关闭
             */
            @Override
            public void onCloseConnectionResult(int ret) {
                // Closes while pushState is -1 are not reported; onClosed receives 0 after stop or
                // 1 after heartbeat loss.
                connected = false;
                if (pushState == -1) {
                    return;
                }

                if (null != pushStatusListener) {
                    pushStatusListener.onClosed(pushState);
                }
            }
        };
    }

    /**
     * 尝试进行连接
     */
    private void reconnect() {
        // Posted to the main thread so the reconnecting check and set happen on one thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // reconnecting is cleared by onOpenConnectionResult, or by scheduleRtmpRetry when an
                // attempt got no result. While an attempt is pending, other reconnect requests from
                // timers and error callbacks are dropped.
                // Running on the main handler serialises these requests.
                if (reconnecting) {
                    return;
                }

                // Without a client nothing happens and reconnecting stays false.
                if (client != null) {
                    client.stopStreaming();
                    reconnecting = true;
                    startStreamingNow();
                    if (pushStatusListener != null) {
                        pushStatusListener.onReconnect();
                    }
                }
            }
        });
    }

    /**
     * 连接超时定时器
     */
    private void scheduleReconnectTimer(final int type) {
        // Any earlier periodic timer is cancelled, so only one runs at a time.
        if (pushTimer != null) {
            pushTimer.cancel();
        }
        pushTimer = new Timer();

        TimerTask pushTask = new TimerTask() {

            @Override
            public void run() {
                // Acts only while disconnected and the push was neither stopped nor ended by
                // heartbeat loss.
                if (!connected && pushState != 0 && pushState != 1) {
                    // Once the network is back, it makes one reconnect attempt and the timer
                    // stops; the open result decides what follows.
                    if (NetUtil.isNetworkAvailable(mContext)) {
                        reconnect();
                        if (pushTimer != null) {
                            pushTimer.cancel();
                            pushTimer = null;
                        }
                    } else {
                        // Type 1 fails after two ticks (5000 + 5000 reaches 10000); type 2 after
                        // ten ticks, when rtmpTimeoutElapsed reaches 50000, counting from 0.
                        if (type == 1) {
                            pushTimeoutElapsed += 5 * 1000; // 5秒执行一次定时器

                            if (pushTimeoutElapsed >= 10 * 1000) { // 超时10s调用onFailed()
                                HeartBeatIntentService.stopActionHeartBeat(mContext);

                                // The cancellation and the one-time report run on the main thread;
                                // failureNotified is shared with the heartbeat receiver, so only
                                // one failure is reported.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pushTimer != null) {
                                            pushTimer.cancel();
                                            pushTimer = null;
                                        }

                                        if (pushStatusListener != null && !failureNotified) {
                                            pushStatusListener.onFailed("连接超时");
                                            failureNotified = true;
                                        }
                                    }
                                });
                            }
                        } else if (type == 2) {
                            rtmpTimeoutElapsed += 5 * 1000; // 5秒执行一次定时器

                            if (rtmpTimeoutElapsed >= 50 * 1000) { // 超时50s调用onFailed()
                                HeartBeatIntentService.stopActionHeartBeat(mContext);

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pushTimer != null) {
                                            pushTimer.cancel();
                                            pushTimer = null;
                                        }

                                        if (pushStatusListener != null && !failureNotified) {
                                            pushStatusListener.onFailed("连接超时");
                                            failureNotified = true;
                                        }
                                    }
                                });
                            }
                        }
                    }
                    // Returning keeps the timer ticking.
                    return;
                }

                // Once connected, or after the push was stopped, the timer stops itself.
                if (pushTimer != null) {
                    pushTimer.cancel();
                    pushTimer = null;
                }
            }
        };
        // First tick after 5 s, then every 5 s.
        pushTimer.schedule(pushTask, 5 * 1000, 5 * 1000);
    }


    /**
     * RTMP超时定时器
     */
    private void scheduleRtmpRetry() {
        // One-shot check 5 s after a streaming attempt begins.
        rtmpTimer = new Timer();

        TimerTask rtmpTask = new TimerTask() {

            @Override
            public void run() {
                // No open result came back in time and the push is still meant to run.
                if (!rtmpConnected && !connected && pushState != 0 && pushState != 1) {
                    if (NetUtil.isNetworkAvailable(mContext)) {
                        LogUtil.i(TAG, "open rtmp - resonnect");
                        // The pending attempt never answered, so the guard is cleared; otherwise
                        // reconnect would drop this retry.
                        reconnecting = false;
                        reconnect();
                        if (rtmpTimer != null) {
                            rtmpTimer.cancel();
                            rtmpTimer = null;
                        }
                    } else {
                        LogUtil.e(TAG, "open rtmp - starttiming");
                        // Without a network, the periodic timer takes over with the 10 s timeout.
                        scheduleReconnectTimer(1);
                    }
                    return;
                }

                if (rtmpTimer != null) {
                    rtmpTimer.cancel();
                    rtmpTimer = null;
                }
            }
        };
        rtmpTimer.schedule(rtmpTask, 5 * 1000);
    }

    /**
     * 推流
     */
    private void startStreamingNow() {
        // Cleared before the retry timer is armed, so the timer judges this attempt and not an
        // earlier one.
        rtmpConnected = false;
        scheduleRtmpRetry();
        // Needs pushConfig.rtmpUrl, which only a successful create or an earlier push fills in.
        client.startStreaming(pushConfig.rtmpUrl);
        startQualityTimer();
    }

    /**
     * 启动网络质量监控定时器
     */
    private void startQualityTimer() {
        // Any earlier monitor is replaced, so repeated starts keep a single one.
        if (qualityTimer != null) {
            qualityTimer.cancel();
            qualityTimer = null;
        }
        qualityTimer = new Timer();

        TimerTask qualityTask = new TimerTask() {

            @Override
            public void run() {
                if (client != null) {
                    double percent = client.getSendBufferFreePercent();
                    // Below 0.33 of the send buffer free counts as poor; the result is only
                    // logged.
                    if (percent < 0.33)
                        LogUtil.i(TAG, "The current network quality is poor");
                    else
                        LogUtil.i(TAG, "The current network quality is excellent");
                }
            }
        };

        qualityTimer.schedule(qualityTask, 10 * 1000, 3 * 1000);
    }

    /**
     * 停止推流
     */
    private void stopLiveRemote() {
        OKHttpOptions opt = new OKHttpOptions.OKHttpOptionsBuilder()
                .url("https://api.push-service.example/api/live/stop")
                .param("liveid", liveId)
                .build();
        // Sent without a listener, so its outcome is not checked.
        OKHttpUtil.accessNetwork(mContext, opt, null);
    }

    /**
     * 创建直播
     */
    private void createLive() {
        // A configured index outside the node list falls back to 0. Example: with 3 nodes, index 5
        // becomes 0. Without a configured index, the speed test's recommendation is used.
        if (pushConfig.rtmpNodeIndexSet) {
            if (pushConfig.rtmpNodeIndex < 0 || pushConfig.rtmpNodeIndex >= liveMessage.getRtmpNodes().size()) {
                pushConfig.rtmpNodeIndex = 0;
            }
            selectedRtmpNode = liveMessage.getRtmpNodes().get(pushConfig.rtmpNodeIndex);
        } else {
            selectedRtmpNode = liveMessage.getRtmpNodes().get(recommendIndex);
        }

        Map<String, String> map = new HashMap<String, String>();
        fillCreateParams(map);
        OKHttpOptions opt = new OKHttpOptions.OKHttpOptionsBuilder()
                .url("https://api.push-service.example/api/live/create")
                .params(map)
                .build();
        // The call is kept so start ignores repeat calls and onDestory can cancel it.
        createCall = OKHttpUtil.accessNetwork(mContext, opt, new DWPushHttpStatusListener() {

            @Override
            public void onSuccessed(String message) {
                createCall = null;
                // When stop ran while the request was pending, the live is not started.
                if (pushState == 0) {
                    return;
                }
                try {
                    liveId = JsonUtil.parseLiveId(message);

                    if (null != pushStatusListener) {
                        pushStatusListener.onConfigMessage(liveId);
                    }

                    pushConfig.rtmpUrl = selectedRtmpNode.getUrl()
                            + "?token="
                            + selectedRtmpNode.getToken() + "&liveid=" + liveId;

                    startStreamingNow();

                } catch (DWResponseException e) {
                    LogUtil.e(TAG, e.getCode() + "-" + e.getMessage());
                    if (null != pushStatusListener) {
                        pushStatusListener.onFailed(e.getMessage());
                    }
                } catch (JSONException e) {
                    if (null != pushStatusListener) {
                        pushStatusListener.onFailed("数据解析出错["
                                + e.getMessage() + "]");
                    }
                }
            }

            @Override
            public void onFailed(int ret, String message) {
                createCall = null;
                LogUtil.e(TAG, ret + "-" + message);
                if (null != pushStatusListener) {
                    pushStatusListener.onFailed(message);
                }
            }
        });
    }

    /**
     * 构造创建直播的参数
     *
     * @param map
     */
    private void fillCreateParams(Map<String, String> map) {

        // 节点ID
        String nodeId = selectedRtmpNode.getNodeId();

        map.put("userid", userId);
        map.put("roomid", roomId);
        map.put("nodeid", nodeId);
        map.put("devicetype", "2");
        map.put("devicename", Build.MODEL);
        map.put("kernelversion", Build.VERSION.RELEASE);
        map.put("systemversion", Build.DISPLAY);
        map.put("sdkversion", "1.2.0");
        // Sent as width*height, for example "1280*720".
        map.put("resolution", client.getWidth() + "*" + client.getHeight());
        // Integer division by 1000: 800000 becomes "800", and 1500 becomes "1".
        map.put("bitrate", Integer.toString(pushConfig.bitrate / 1000));
        map.put("framerate", Integer.toString(pushConfig.fps));
    }

    private void registerHeartbeatReceiver() {
        // Listens for the three local broadcasts sent by HeartBeatIntentService; each prepare
        // registers a new receiver.
        localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        heartbeatReceiver = new HeartbeatReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_FIRST_FAILED);
        intentFilter.addAction(ACTION_STOP);
        intentFilter.addAction(ACTION_NORMAL);
        localBroadcastManager.registerReceiver(heartbeatReceiver, intentFilter);
    }

    /**
     * 开始推流，需要传递推流事件状态接口
     *
     * @param statusListener
     */
    public void start(DWPushConfig config,
                      DWOnPushStatusListener statusListener) {

        // Ignored while a create request is pending.
        if (createCall!=null) {
            return;
        }

        // 如果没有初始化，默认初始化一次
        if (!prepared) {
            // The first start prepares with this config. When a listener is given, a failed
            // prepare, or an earlier one that never became ready, is reported and start returns.
            boolean ret = prepare(config);
            if (!ret && null != statusListener) {
                statusListener.onFailed("配置推流信息失败");
                return;
            }
        } else if (!configReady && null != statusListener) {
            statusListener.onFailed("配置推流信息失败");
            return;
        }
        privateChatNames = new ConcurrentHashMap<String, String>();
        // Failure flag, push state and heartbeat mode all start over for each push.
        this.pushStatusListener = statusListener;
        // Re-arms the one-time failure report for this push; a stop() before left the push state
        // and the heartbeat mode of the last push, which a new push starts over.
        failureNotified = false;
        pushState = -1;
        heartbeatMode = 1;
        // 创建直播
        createLive();
    }


    /**
     * 停止推流
     */
    public void stop() {
        // Set first, so the timers, the create callback and the heartbeat receiver all see the
        // stop.
        pushState = 0;
        volume=1;
        skinBlurLevel = 5;
        whiteLevel = 5;
        pinkLevel = 5;
        // The retry timer is cancelled here; the periodic timer stops itself on its next tick
        // because pushState is now 0.
        if (rtmpTimer != null) {
            rtmpTimer.cancel();
            rtmpTimer = null;
        }

        releaseStreamingResources();
    }

    /**
     * 释放推流资源
     */
    private void releaseStreamingResources() {
        // Shared by stop and by heartbeat loss: it stops streaming and monitoring, tells the
        // server the live ended and stops the heartbeat service.
        if (client != null) {
            client.stopStreaming();
        }

        if (qualityTimer != null) {
            qualityTimer.cancel();
            qualityTimer = null;
        }

        // 关闭直播
        stopLiveRemote();
        HeartBeatIntentService.stopActionHeartBeat(mContext);

    }

    /**
     * 绑定界面preview元素
     *
     * @param preView
     */
    public void setTextureView(DWTextureView preView) {
        // Must be called before prepare, which sets the orientation on this view and binds its
        // surface.
        if (null == preView) {
            throw new NullPointerException("DWTextureView is null");
        }
        textureView = preView;
    }

    /**
     * 配置推流信息
     *
     * @param pushConfig 推流配置实体对象
     * @return 配置结果
     */
    public boolean prepare(DWPushConfig pushConfig) {
        // Needs a completed login, since the socket URL is built from liveMessage.
        socketManager = PusherSocketManager.getInstance();
        socket = socketManager.createSocket(buildSessionUrl(liveMessage));
        //连接socket
        bindSocketListener();

        prepared = true;
        // Stays false unless the client prepares, and its final value is returned.
        configReady = false;
        this.pushConfig = pushConfig;
        // 设置预览方向和大小
        textureView.setOrientation(pushConfig.orientation == 1);
        // 绑定预览界面
        bindPreviewSurface();
        // 实例化RTMP中各类事件监听
        createConnectionListener();

        // 设置心跳广播接收器，用于接收从HeartBeatIntentService发送过来的广播
        registerHeartbeatReceiver();

        // 初始化推流器
        client = new DWClient();
        if (client.prepare(this.pushConfig)) {
            configReady = true;

            // The filter and audio settings are applied only when the client prepared.
            beautyOn.set(pushConfig.isBeauty);
            buildVideoFilter();

            client.setAudioFilter(new VolumeAudioFilter());
            // The audio filter is taken from the client, scaled and handed back as a pair.
            VolumeAudioFilter volumeAudioFilter = (VolumeAudioFilter) client.acquireAudioFilter();
            volumeAudioFilter.setVolumeScale(volume);
            client.releaseAudioFilter();

            // 绑定RTMP连接监听器
            client.setConnectionListener(connectionListener);
            // A surface that was ready before prepare gets no onSurfaceTextureAvailable.
            if (textureView.isAvailable()) {
                client.startPreview(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
            }
        }
        return configReady;
    }

    /**
     * Applies the stored levels and icon; the filter is kept in videoFilter even when beauty is
     * off, so openBeauty can attach it later.
     */
    private void buildVideoFilter() {
        // 初始化滤镜
        videoFilter = new DWVideoFilter();
        videoFilter.setWhiteLevel(whiteLevel);
        videoFilter.setSkinBlurLevel(skinBlurLevel);
        videoFilter.setPinkLevel(pinkLevel);
        if (icon != null && iconRect != null) {
            videoFilter.setIcon(icon, iconRect);
        }
        // The icon stage is enabled only when both the bitmap and its rectangle are set.
        videoFilter.setVideoFilters(icon != null && iconRect != null);


        if (beautyOn.get()) {
            client.setVideoFilter(videoFilter);
        } else {
            client.setVideoFilter(null);
        }
    }

    /**
     * Each lock keeps its update method's store-then-schedule step from interleaving with another
     * call of the same method.
     */
    private final Object volumeLock = new Object();
    private final Object beautyLock = new Object();
    private final Object iconLock = new Object();

    public void setVolume(int value) {
        // Example: 7 is kept, while 12 or -1 becomes 1.
        if (value >= 0 && value <= 10) volume = value;
        else volume = 1;
    }

    /**
     * A java.util.Timer runs its tasks one at a time on its own thread, so volume updates reach
     * the client in call order.
     */
    private Timer volumeTimer = new Timer();

    public void updateVolume(int i) {
        synchronized (volumeLock) {
            setVolume(i);
            // Runs at once on the timer thread, applying whatever volume is current when the task
            // runs.
            volumeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    VolumeAudioFilter volumeAudioFilter = (VolumeAudioFilter) client.acquireAudioFilter();
                    volumeAudioFilter.setVolumeScale(volume);
                    client.releaseAudioFilter();
                }
            }, 0);
        }
    }

    public void restart() {

    }

    /**
     * Does nothing when beauty is already off; otherwise it needs a client. videoFilter is kept
     * for openBeauty.
     */
    public void closeBeauty() {
        if (beautyOn.get()) {
            if (client != null) {
                client.setVideoFilter(null);
                beautyOn.set(false);
            } else {
                throw new NullPointerException("please use after start()");
            }
        }
    }

    /**
     * Re-attaches the filter built by buildVideoFilter or last fetched by an update.
     */
    public void openBeauty() {
        if (!beautyOn.get()) {
            if (client != null) {
                client.setVideoFilter(videoFilter);
                beautyOn.set(true);
            } else {
                throw new NullPointerException("please use after start()");
            }
        }
    }

    public void setBeautifulLevel(int whiteLevel, int skinBlurLevel, int pinkLevel) {
        // Each level outside 1..10 becomes 5. Example: (0, 7, 11) is stored as (5, 7, 5).
        this.whiteLevel = whiteLevel < 1 || whiteLevel > 10 ? 5 : whiteLevel;
        this.skinBlurLevel = skinBlurLevel < 1 || skinBlurLevel > 10 ? 5 : skinBlurLevel;
        this.pinkLevel = pinkLevel < 1 || pinkLevel > 10 ? 5 : pinkLevel;
    }

    private Timer beautyTimer = new Timer();

    public void updateBeautifulLevel(int whiteLevel, int skinBlurLevel, int pinkLevel) {
        synchronized (beautyLock) {
            // While beauty is off the call is ignored and the levels are not stored.
            if (!beautyOn.get()) {
                return;
            }
            setBeautifulLevel(whiteLevel, skinBlurLevel, pinkLevel);

            beautyTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The filter fetched from the client replaces the videoFilter field before the
                    // levels are applied.
                    videoFilter = (DWVideoFilter) client.acquireVideoFilter();
                    videoFilter.setWhiteLevel(DWPushSession.this.whiteLevel);
                    videoFilter.setPinkLevel(DWPushSession.this.pinkLevel);
                    videoFilter.setSkinBlurLevel(DWPushSession.this.skinBlurLevel);
                    client.releaseVideoFilter();
                }
            }, 0);
        }
    }

    private Timer iconTimer = new Timer();

    /**
     * Before prepare, the icon is only stored, and buildVideoFilter picks it up.
     */
    public void setIcon(@NonNull Bitmap icon, @NonNull Rect iconRect) {
        this.icon = icon;
        this.iconRect = iconRect;
        // After prepare the chain is rebuilt, so that the icon filter joins it.
        if (configReady) {
            buildVideoFilter();
        }
    }

    public void updateIcon(@Nullable final Bitmap bitmap, @Nullable final Rect rect) {
        synchronized (iconLock) {
            // Ignored while beauty is off; a null bitmap or rectangle is passed on to the filter
            // as given.
            if (!beautyOn.get()) {
                return;
            }
            iconTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    videoFilter = (DWVideoFilter) client.acquireVideoFilter();
                    videoFilter.updateIcon(bitmap, rect);
                    client.releaseVideoFilter();
                }
            }, 0);
        }
    }

    public void switchCamera() {
        // Delegates to the client, so prepare must have run.
        client.switchCamera();
    }

    public boolean toggleFlashlight() {
        return client.toggleFlashLight();
    }

    /**
     * 获取推流用户名称
     */
    public String getUserName() {
        return username;
    }

    /**
     * 获取直播房间名称
     *
     * @return 直播房间名称
     */
    public String getLiveRoomName() {
        // This and the next two getters throw until login has stored liveMessage, and again after
        // release.
        if (liveMessage != null)
            return liveMessage.getLiveRoomName();
        throw new NullPointerException("please login");
    }

    /**
     * 获取直播房间描述
     *
     * @return 直播房间描述
     */
    public String getLiveRoomDesc() {
        if (liveMessage != null)
            return liveMessage.getLiveRoomDesc();
        throw new NullPointerException("please login");
    }

    /**
     * 获取最大码率
     *
     * @return 最大码率
     */
    public int getMaxBitrate() {
        if (liveMessage != null)
            return liveMessage.getMaxBitrate();
        throw new NullPointerException("please login");
    }

    /**
     * 获取所有RTMP测速节点
     *
     * @return RTMP节点列表
     */
    public ArrayList<SpeedRtmpNode> getRtmpNodes() {
        // The static list from the last login; null before login and after release.
        return rtmpNodes;
    }

    public int getRecommendIndex() {
        return recommendIndex;
    }

    public int getVolume() {
        return volume;
    }

    public int getWhiteLevel() {
        return whiteLevel;
    }

    public int getPinkLevel() {
        return pinkLevel;
    }

    public int getSkinBlurLevel() {
        return skinBlurLevel;
    }

    /**
     * These actions match the intent filter built in registerHeartbeatReceiver.
     */
    public static final String ACTION_FIRST_FAILED = "com.bokecc.sdk.mobile.push.receiver.action.FIRST_FAILED";
    public static final String ACTION_STOP = "com.bokecc.sdk.mobile.push.receiver.action.STOP";
    public static final String ACTION_NORMAL = "com.bokecc.sdk.mobile.push.receiver.action.NORMAL";

    public final class HeartbeatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(ACTION_STOP) || action.equals(ACTION_FIRST_FAILED)) {
                // STOP and FIRST_FAILED both report a single failure, shared with the timers
                // through failureNotified.
                if (pushStatusListener != null && !failureNotified) {
                    pushStatusListener.onFailed("心跳服务停止");
                    failureNotified = true;
                }

                // 第一次心跳就失败了，或者在推流阶段心跳断了，推流停止
                if (connected || pushState != 0) {
                    // pushState 1 stops the timers from reconnecting and lets a later close report
                    // onClosed(1).
                    LogUtil.e(TAG, "stop heartbeat, send stop push stream order");
                    pushState = 1;
                    releaseStreamingResources();
                }
            } else if (action.equals(ACTION_NORMAL)) {
                // A normal heartbeat is only logged.
                LogUtil.i(TAG, "onReceive - normal heartbeat");
            }
        }

    }
}
