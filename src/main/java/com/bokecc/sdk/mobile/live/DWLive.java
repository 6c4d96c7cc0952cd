/*
 * Runs a viewer's session in a live room through one shared instance. setDWLiveLoginParams builds
 * the query parameters, startLogin fetches and parses template, room, viewer and pusher data on a
 * worker thread, and start then fetches the stream address and opens a Socket.IO connection on two
 * separate threads. The socket's events are registered on six handler objects and an RtcClient,
 * which all receive the same listener, socket and template fields. Once the socket reports
 * authorized, history and the document list are loaded; stop ends speaking, the user-count timer,
 * the socket and the player, and onDestroy drops the held references.
 */
package com.bokecc.sdk.mobile.live;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.pojo.Answer;
import com.bokecc.sdk.mobile.live.pojo.BroadCastMsg;
import com.bokecc.sdk.mobile.live.pojo.ChatMessage;
import com.bokecc.sdk.mobile.live.pojo.LiveInfo;
import com.bokecc.sdk.mobile.live.pojo.LoginInfo;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;
import com.bokecc.sdk.mobile.live.pojo.PlayInfo;
import com.bokecc.sdk.mobile.live.pojo.PublishInfo;
import com.bokecc.sdk.mobile.live.pojo.Question;
import com.bokecc.sdk.mobile.live.pojo.RoomDocInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;
import com.bokecc.sdk.mobile.live.rtc.RtcClient;
import com.bokecc.sdk.mobile.live.socket.SocketChatHandler;
import com.bokecc.sdk.mobile.live.socket.SocketEventHandler;
import com.bokecc.sdk.mobile.live.socket.SocketIOHelper;
import com.bokecc.sdk.mobile.live.socket.SocketIOPool;
import com.bokecc.sdk.mobile.live.socket.SocketPracticeHandler;
import com.bokecc.sdk.mobile.live.socket.SocketQaHandler;
import com.bokecc.sdk.mobile.live.socket.SocketQuestionnaireHandler;
import com.bokecc.sdk.mobile.live.socket.SocketRoomHandler;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.util.NetworkUtils;
import com.bokecc.sdk.mobile.live.util.VersionReportHelper;
import com.bokecc.sdk.mobile.live.widget.DocView;
import com.bokecc.sdk.mobile.live.widget.DocWebView;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.webrtc.SurfaceViewRenderer;

public class DWLive {
    private static final String TAG = DWLive.class.getSimpleName();
    /**
     * Created when the class loads; with the private constructor this is the only instance, so
     * every field below is shared by all callers and by the worker threads this class starts.
     */
    private static DWLive instance = new DWLive();

    public static DWLive getInstance() {
        return instance;
    }

    /**
     * PLAYING is set only in startPlay, after prepareAsync has been called; the waiting, finished
     * and end-stream paths all set PREPARING.
     */
    public enum PlayStatus {
        PLAYING,// 正在直播
        PREPARING// 准备直播
    }

    /**
     * SOUND makes startPlay take the audio-only address for the current source; VIDEO takes the
     * address that depends on the room's delay and quality.
     */
    public enum PlayMode {
        VIDEO,//视频
        SOUND //音频
    }

    /**
     * In FREE_MODE the viewer may move pages with changePageTo and history strokes are not
     * replayed; every login resets the mode to NORMAL_MODE.
     */
    public enum DocModeType {
        NORMAL_MODE, //普通模式
        FREE_MODE //自由模式
    }

    //直播默认的播放方式 音频/视频 VIDEO/SOUND
    private PlayMode playMode = PlayMode.VIDEO;
    //当前文档的显示模式
    private DocModeType docModeType = DocModeType.NORMAL_MODE;
    // 延时房间默认绘制的延迟时间
    private final int delayedDrawDelayMs = 3000;
    // 低延时房间默认绘制的延迟时间
    private final int lowLatencyDrawDelayMs = 1300;
    // 当前播放源索引
    private int currentSourceIndex = 0;
    // 直播监听器
    private DWLiveListener listener;
    // 直播登录监听器
    private DWLiveLoginListener loginListener;
    /**
     * loginParams is rebuilt on each login. playParams and viewParams keep their keys across
     * logins; only the lowlatency key of playParams is removed when not needed.
     */
    private Map<String, String> loginParams = new HashMap<>();
    private Map<String, String> playParams = new HashMap<>();
    private Map<String, String> viewParams = new HashMap<>();
    // 历史文档数据
    private JSONObject historyData;
    /**
     * Holds the application context rather than the caller's, as set by setDWLivePlayParams;
     * onDestroy clears it, after which fetchQuestionnaire and the practice methods skip their
     * work.
     */
    private Context appContext;
    // roomId
    private String roomId;
    /**
     * Copied from the login info and reused in the play, history, document and questionnaire
     * requests.
     */
    private String userId;
    /**
     * Not reassigned anywhere in this class; the same value goes to playInfo and to the handlers,
     * so they all pick host lines the same way.
     */
    private boolean preferPrimaryLine = true;
    // 是否启用硬件加速。默认不启用 false
    private boolean mediaCodecEnabled = false;
    // 清晰度
    private int qualityIndex;
    // rtmp流ID
    private String upId;
    //直播相关事件处理
    private SocketEventHandler eventHandler;
    /**
     * These handlers are created anew with each socket in initSocketIO; until the first socket
     * init they are null and the public send methods that use them do nothing.
     */
    private SocketChatHandler chatHandler;
    private SocketQaHandler qaHandler;
    private SocketRoomHandler roomHandler;
    private SocketQuestionnaireHandler questionnaireHandler;
    private SocketPracticeHandler practiceHandler;
    // RTCClient
    private RtcClient rtcClient;
    /**
     * Must be set through setRtcClientParameters before the socket is set up, because the
     * RtcClient is built with the value held at that moment, and startRtcConnect and
     * disConnectApplySpeak call it directly.
     */
    private RtcClient.RtcClientListener rtcListener;
    // 直播公告
    private String announcement;
    //房间信息
    private RoomInfo roomInfo;
    //直播信息
    private LiveInfo liveInfo;
    /**
     * Parsed at login; its id, name and key are used by history, statistics, speaking, roll call
     * and quiz calls, so those depend on a successful login.
     */
    private Viewer viewer;
    /**
     * Template switches read in this class: pdfView "1" turns on the web document view and
     * drawing, pdfView "0" drops draw events, and chatView "0" drops history chat.
     */
    private TemplateInfo templateInfo;
    /**
     * Set only when the login response has publishInfo; a response without it leaves the previous
     * value in place.
     */
    private PublishInfo publishInfo;
    /**
     * Maps document id to its document info; replaced whenever the docs request parses, and
     * changePageTo returns false while it is still null.
     */
    private HashMap<String, RoomDocInfo> roomDocInfos;
    // 当前选择的pusher
    private String currentPusherUrl;
    // 主pusher节点
    private String primaryPusherUrl;
    // 备pusher节点
    private String backupPusherUrl;
    /**
     * Optional: page changes, scale changes and history drawing are skipped or limited when it is
     * null, though setDocScaleType requires it.
     */
    private DocView docView;
    /**
     * Taken from docView only when the template's pdfView is "1"; draw events, history replay and
     * background color go through it.
     */
    private DocWebView docWebView;
    //直播播放器
    private DWLivePlayer livePlayer;
    //直播播放地址
    private PlayInfo playInfo = new PlayInfo();
    /**
     * Output target for the player; start and restartVideo replace it before startPlay reads it.
     */
    private Surface surface;
    /**
     * Both renderers are handed to the RtcClient at socket init and cleared by onDestroy.
     */
    private SurfaceViewRenderer localRender;
    private SurfaceViewRenderer remoteRender;
    // 当前播放状态
    private PlayStatus playStatus;
    //房间人数定时器
    private TimerTask roomUserCountTask;
    //房间人数计时
    private Timer roomUserCountTimer;
    //socket与服务器通讯组件
    private Socket socket;

    private DWLive() {
    }

    /**
     * 设置直播回调信息
     *
     * @param listener    播放监听
     * @param context     记得传递上下文对象
     * @param docView     显示PPT时使用
     * @param livePlayer  直播播放器
     */
    public void setDWLivePlayParams(DWLiveListener listener, Context context, DocView docView, DWLivePlayer livePlayer) {
        // The context and listener are set first; a null docView or livePlayer leaves the current
        // one unchanged instead of clearing it.
        setDWLivePlayParams(listener, context);
        if (docView != null) {
            setDWLivePlayDocView(docView);
        }
        if (livePlayer != null) {
            setDWLivePlayer(livePlayer);
        }
    }

    /**
     * 设置直播回调信息
     *
     * @param listener    播放监听
     * @param context     记得传递上下文对象
     */
    public void setDWLivePlayParams(DWLiveListener listener, Context context) {
        // Calls getApplicationContext on the argument, so a null context throws a
        // NullPointerException.
        this.appContext = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * 设置直播播放器
     *
     * @param livePlayer 直播播放器
     */
    public void setDWLivePlayer(DWLivePlayer livePlayer) {
        this.livePlayer = livePlayer;
        // The same first-play flag is raised again by parsePlayUrl whenever the play response
        // carries a new live id; a null player throws here.
        livePlayer.setFirstPlay(true);
    }

    /**
     * 设置 ppt 页面的 view
     *
     * @param docView DocView
     */
    public void setDWLivePlayDocView(DocView docView) {
        this.docView = docView;
        // Only has an effect after login, since templateInfo and roomInfo come from the login
        // response; called earlier, the view is stored but no web framework is loaded and the
        // image view stays visible.
        if (templateInfo != null && "1".equals(templateInfo.getPdfView())) {
            if (this.docView != null) {
                docWebView = this.docView.getWebView();
                this.docView.getImageView().setVisibility(View.GONE);
                // The suffix combines the room's display mode with the current time in
                // milliseconds, e.g. mode 2 at time 1000 ends in 2&t=1000, so each load asks for a
                // different address.
                String dpSuffix = URLConstant.BASE_DP_URL + roomInfo.getDocumentDisplayMode() + "&t="
                        + System.currentTimeMillis();
                this.docView.loadDpFramework(dpSuffix);
            }
        }
    }

    /**
     * 切换ppt显示模式
     *
     * @param scaleType ppt显示模式
     */
    public void setDocScaleType(DocView.ScaleType scaleType) {
        // docView must be set or this throws; the room handler is told the same scale type when it
        // exists.
        docView.setDocScaleType(scaleType);
        if (roomHandler != null) {
            roomHandler.setCurrentScaleType(scaleType);
        }
    }

    /**
     * 显示历史白板数据
     */
    private synchronized void showHistoryData() {
        if (docWebView == null) {
            ELog.e(TAG, "show history data error. reason: webView == null");
            return;
        }
        docWebView.post(new Runnable() {
            @Override
            public void run() {
                // The null check is repeated inside the posted task because the field can change
                // between posting and running.
                if (historyData != null && docWebView != null) {
                    ELog.i(TAG, "show history doc data. historyDocData =" + historyData.toString());
                    // 添加历史画板数据, 当前live页面使用自由模式时, 不显示历史画笔数据
                    if (docModeType != DocModeType.FREE_MODE) {
                        if (historyData != null)
                            docWebView.setHistoryMeta(historyData.toString());
                    }
                    // 同步历史页码变更信息
                    if (roomHandler != null) {
                        if (historyData != null)
                            roomHandler.setHistoryDocChangeInfo(historyData.toString());
                    }
                    // Cleared after use, so a second posted run finds nothing and does not replay
                    // the same strokes and page changes.
                    historyData = null;
                }
            }
        });
    }

    /**
     * 设置直播登录的配置信息
     *
     * @param loginListener 登录监听回调
     * @param loginInfo     登录的参数
     */
    public void setDWLiveLoginParams(DWLiveLoginListener loginListener, LoginInfo loginInfo) {
        // 初始化登录信息
        if (loginParams != null) {
            // Cleared before the null check, so a null loginInfo leaves no parameters from an
            // earlier room behind.
            loginParams.clear();
        }
        if (loginInfo == null) {
            Log.e(TAG, "login info is null...");
            return;
        }
        // Empty ids are only logged; the listener, ids and request parameters are still set from
        // them.
        if (TextUtils.isEmpty(loginInfo.getRoomId()) || TextUtils.isEmpty(loginInfo.getUserId())) {
            ELog.e(TAG, "roomid or userid is empty...");
        }
        this.loginListener = loginListener;
        // 设置 roomId & userId
        this.roomId = loginInfo.getRoomId();
        this.userId = loginInfo.getUserId();
        // 设置登录参数
        if (loginParams == null) {
            loginParams = new HashMap<>();
        }
        // userid and roomid are always written; the five optional values below are added only when
        // non-empty, so blank values never appear in the query.
        loginParams.put("userid", loginInfo.getUserId()); // 用户id
        loginParams.put("roomid", loginInfo.getRoomId()); // 房间id
        if (loginInfo.getViewerName() != null && !loginInfo.getViewerName().isEmpty())
            loginParams.put("viewername", loginInfo.getViewerName()); // 用户名
        if (loginInfo.getViewerToken() != null && !loginInfo.getViewerToken().isEmpty())
            loginParams.put("viewertoken", loginInfo.getViewerToken()); // 用户授权
        if (loginInfo.getViewerCustomUa() != null && !loginInfo.getViewerCustomUa().isEmpty())
            loginParams.put("viewercustomua", loginInfo.getViewerCustomUa()); // 自定义用户参数
        if (loginInfo.getViewerCustomInfo() != null && !loginInfo.getViewerCustomInfo().isEmpty())
            loginParams.put("viewercustominfo", loginInfo.getViewerCustomInfo()); // 自定义用户信息
        if (loginInfo.getGroupId() != null && !loginInfo.getGroupId().isEmpty())
            loginParams.put("groupid", loginInfo.getGroupId()); // 用户分组
        // Adds version keys to the same map, so they are sent with the login query.
        VersionReportHelper.appendLiveVersionInfo(loginParams);

        // 设置播放地址请求的参数
        playParams.put("userid", userId);
        playParams.put("roomid", roomId);
        // 设置历史信息请求的参数
        viewParams.put("userid", userId);
        viewParams.put("roomid", roomId);
    }

    /**
     * 开始登录
     */
    public void startLogin() {
        // Without a login listener the outcome has nowhere to go, so no request is made.
        if (loginListener == null) {
            ELog.e(DWLive.class, "live login listener == null");
            return;
        }
        // The HTTP request blocks, so it runs on a new thread; onLogin and onException are
        // therefore called on that worker thread, not the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //请求登录信息
                    requestLogin();
                } catch (JSONException e) {
                    ELog.e(TAG, "login failed");
                    if (loginListener != null)
                        loginListener.onException(new DWLiveException(ErrorCode.PROCESS_FAIL, e.getMessage()));
                } catch (DWLiveException e) {
                    ELog.e(TAG, "login failed");
                    if (loginListener != null)
                        loginListener.onException(e);
                }
            }
        }).start();
    }

    /**
     * 从server获取登录信息
     */
    private void requestLogin() throws JSONException, DWLiveException {
        // Any socket from an earlier session is closed before the new login, so the old room's
        // events stop arriving.
        disconnectSocket();
        String loginUrl = "https://room.live-host.example/api/room/login?" + HttpUtil.createQueryString(loginParams);
        ELog.e(TAG, "[-->start<--] login...");
        // A null response is reported as NETWORK_ERROR; JSON errors in parsing are reported by
        // startLogin as PROCESS_FAIL.
        String result = DWHttpRequest.retrieve(loginUrl, 5 * 1000);
        if (result == null) {
            ELog.e(DWLive.class, "login failed, result is null.");
            throw new DWLiveException(ErrorCode.NETWORK_ERROR, "登录失败");
        }
        ELog.i(DWLive.class, "[-->end<--] login");
        parseLoginResult(result);
    }

    /**
     * 启动直播
     */
    public void start(Surface surface) {
        // The surface is stored before the worker threads start, so startPlay on the play-url
        // thread reads it.
        this.surface = surface;
        if (listener == null) {
            ELog.w(TAG, "dwLiveListener为空，聊天、问答等回调事件将不被触发");
        }
        ELog.i(TAG, "....start...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Login must have completed: without roomInfo nothing is played, while the socket
                // thread started below still runs.
                if (getRoomInfo() == null) {
                    ELog.e(TAG, "roomInfo is null, 无法继续进行播放相关操作");
                    return;
                }
                try {
                    // A delay time of 0 marks a low-latency room, e.g. delay 0 sends lowlatency=1
                    // and delay 5 sends no lowlatency key.
                    requestPlayUrl(getRoomInfo().getDelayTime() == 0);
                } catch (JSONException e) {
                    ELog.e(TAG, "获取播放地址失败，JSONException：" + e.getLocalizedMessage());
                    if (listener != null)
                        listener.onException(new DWLiveException(ErrorCode.PROCESS_FAIL, e.getMessage()));
                } catch (IOException e) {
                    ELog.e(TAG, "获取播放地址失败，IOException：" + e.getLocalizedMessage());
                    if (listener != null)
                        listener.onException(new DWLiveException(ErrorCode.INVALID_REQUEST, e.getMessage()));
                } catch (DWLiveException e) {
                    ELog.e(TAG, "获取播放地址失败，IOException：" + e.getLocalizedMessage());
                    if (listener != null)
                        listener.onException(e);
                }
            }
        }).start();
        // The socket is set up on its own thread, independent of the play-url request above;
        // neither waits for the other.
        initSocketAsync();
    }

    /**
     * 初始化Socket
     */
    private void initSocketAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception from socket setup or timer start is reported as INVALID_REQUEST to
                // the live listener, if one is set.
                try {
                    ELog.i(TAG, "start init socket...");
                    initSocketIO();
                    //开启用户数反馈
                    startRoomUserCountTimer();
                } catch (Exception e) {
                    ELog.e(TAG, "执行初始化socket操作失败，错误：" + e.getLocalizedMessage());
                    if (listener != null)
                        listener.onException(new DWLiveException(ErrorCode.INVALID_REQUEST, e.getMessage()));
                }
            }
        }).start();
    }

    /**
     * 解析登录信息
     */
    private void parseLoginResult(String result) throws JSONException, DWLiveException {
        // getBoolean and getString throw JSONException when success or msg is missing, which
        // reaches startLogin's catch.
        JSONObject loginJsonObject = new JSONObject(result);
        // 解析登录状态
        boolean isSuccess = loginJsonObject.getBoolean("success");
        String errMsg = loginJsonObject.getString("msg");
        // A false success carries the server's msg text in the exception passed to onException.
        if (!isSuccess) {
            // 登录失败
            throw new DWLiveException(ErrorCode.INVALID_REQUEST, errMsg);
        }
        // 解析pusherUrl
        JSONObject datasJsonObject = loginJsonObject.getJSONObject("datas");
        // pusherNode, template, room, viewer and pusher are required, and a missing one stops
        // parsing before onLogin; live, announcement and publishInfo are optional.
        JSONObject pusherJsonObject = datasJsonObject.getJSONObject("pusherNode");
        // 解析模板信息
        JSONObject templateJsonObject = datasJsonObject.getJSONObject("template");
        templateInfo = new TemplateInfo(templateJsonObject);
        // 解析房间信息
        JSONObject roomJsonObject = datasJsonObject.getJSONObject("room");
        roomInfo = new RoomInfo(roomJsonObject);
        // 解析直播信息
        if (datasJsonObject.has("live")) {
            JSONObject liveJsonObject = datasJsonObject.getJSONObject("live");
            liveInfo = new LiveInfo(liveJsonObject);
        }
        // 解析用户信息
        JSONObject viewerJsonObject = datasJsonObject.getJSONObject("viewer");
        viewer = new Viewer(viewerJsonObject);
        // 解析最新公告
        if (datasJsonObject.has("announcement")) {
            announcement = datasJsonObject.getString("announcement");
        } else {
            announcement = null;
        }
        // 解析直播技术信息
        if (datasJsonObject.has("publishInfo")) {
            JSONObject publishInfoJsonObject = datasJsonObject.getJSONObject("publishInfo");
            publishInfo = new PublishInfo(publishInfoJsonObject);
        }
        // 获取nsp
        String nsp = datasJsonObject.getJSONObject("pusher").getString("nsp");
        // Both lines are derived from the same pusherNode data and namespace; connection starts on
        // primary, and onReconnectFailedListener later moves between the two.
        primaryPusherUrl = SocketIOHelper.getPusherUrl(pusherJsonObject, viewer, preferPrimaryLine, "primary", nsp);
        backupPusherUrl = SocketIOHelper.getPusherUrl(pusherJsonObject, viewer, preferPrimaryLine, "backup", nsp);
        currentPusherUrl = primaryPusherUrl;
        // 设置默认的文档显示模式
        docModeType = DocModeType.NORMAL_MODE;
        if (docView != null) {
            // The doc view fits width when the room's display mode is 2; see isDocFitWidth.
            docView.setDocFitWidth(isDocFitWidth());
        }

        ELog.i(TAG, "login success, data parse finished");
        if (loginListener != null) {
            // Called on the login worker thread after every field above has been set.
            loginListener.onLogin(templateInfo, viewer, roomInfo, publishInfo);
        }
    }

    /**
     * 初始化socket服务
     */
    private void initSocketIO() throws Exception {
        // A reconnect failure reenters here with the old socket still set; it is disconnected
        // before a new one is obtained.
        if (socket != null) {
            disconnectSocket();
            socket = null;
        }
        // currentPusherUrl is set only by a successful login, so a socket init before login
        // reports PROCESS_FAIL, only when a listener exists, and stops.
        if (currentPusherUrl == null) {
            if (listener != null) {
                ELog.e(TAG, "currentPusher socket地址为空，无法创建socket");
                listener.onException(new DWLiveException(ErrorCode.PROCESS_FAIL, "socket地址为空"));
            }
            return;
        }
        ELog.i(TAG, "initSockIO: ");
        // A null result from SocketIOPool is reported the same way as a missing address.
        socket = SocketIOPool.getSocketIO(currentPusherUrl, SocketIOHelper.getDWOptions());
        if (socket == null) {
            if (listener != null) {
                ELog.e(TAG, "socket地址为空");
                listener.onException(new DWLiveException(ErrorCode.PROCESS_FAIL, "socket地址为空"));
            }
            return;
        }
        // The RtcClient and all six handlers are rebuilt for every socket, so anything they hold
        // does not survive a reconnect; rtcListener and both renderers must already be set.
        rtcClient = new RtcClient(appContext, rtcListener, socket, viewer, localRender, remoteRender);
        chatHandler = new SocketChatHandler();
        eventHandler = new SocketEventHandler();
        qaHandler = new SocketQaHandler();
        roomHandler = new SocketRoomHandler();
        questionnaireHandler = new SocketQuestionnaireHandler();
        practiceHandler = new SocketPracticeHandler();
        // Passes the current document mode to the new room handler, so a free mode chosen before a
        // reconnect is kept.
        roomHandler.setDocModeType(docModeType);
        registerSocketListeners();
    }

    /**
     * 注册事件处理的Listener
     */
    private void registerSocketListeners() {
        // All listeners are attached before connect at the end of this method, so connect,
        // authorized and other early events find their handlers in place.
        socket.on("connect", onConnectListener);
        // 重连失败、操作失败
        socket.on("reconnect_failed", onReconnectFailedListener);
        socket.on("connecting", onConnectingListener);
        socket.on("connect_error", onConnectErrorListener);
        // socket连接断开
        socket.on("disconnect", onDisconnectListener);
        socket.on("reconnect", onReconnectListener);
        // 授权事件
        socket.on("authorized", onAuthorizedListener);
        // 绘画事件
        socket.on("draw", onDrawListener);
        // 开播事件
        socket.on("publish_stream", onPublishStreamListener);
        // 下课事件
        socket.on("end_stream", onEndStreamListener);
        // 公告
        socket.on("announcement", onAnnouncementListener);
        // 更改用户昵称
        socket.on("change_nickname", onChangeNicknameListener);
        // 房间、问答、聊天相关事件
        roomHandler.registRoomUserCountListener(listener, socket);
        roomHandler.registInformationListener(listener, socket);
        roomHandler.registNotificationListener(listener, socket);
        roomHandler.registBanStreamListener(listener, socket);
        roomHandler.registUnbanStreamListener(listener, socket);
        roomHandler.registPageChangeListener(appContext, socket, listener, templateInfo, docView, preferPrimaryLine);
        roomHandler.registPageAnimationListener(socket, templateInfo, docView);
        roomHandler.registKickOutListener(this, listener, socket);
        roomHandler.registBroadcastMsgListener(socket, listener);
        roomHandler.registSwitchSourceListener(listener, socket);
        roomHandler.registRoomSettingListener(rtcClient, listener, socket);
        qaHandler.registQuestionListener(listener, socket, templateInfo);
        qaHandler.registPublishQuestionListener(listener, socket, templateInfo);
        qaHandler.registAnswerListener(listener, socket, templateInfo, viewer);
        qaHandler.registPrivateQuestionListener(listener, socket, templateInfo);
        qaHandler.registPrivateAnswerListener(listener, socket, templateInfo);
        chatHandler.registPublicChatMessageListener(listener, socket, templateInfo);
        chatHandler.registChatMessageStatusListener(listener, socket, templateInfo);
        chatHandler.registCustomMessageListener(listener, socket);
        chatHandler.registPrivateChatListener(listener, socket, templateInfo);
        chatHandler.registPrivateChatSelfListener(listener, socket, templateInfo);
        chatHandler.registSilenceUserChatMessageListener(listener, socket, templateInfo);
        chatHandler.registBanChatMessageListener(listener, socket, templateInfo);
        chatHandler.registUnBanChatMessageListener(listener, socket, templateInfo);
        // 点名
        eventHandler.registRollCallListener(listener, socket);
        // 投票
        eventHandler.registStartVoteListener(listener, socket);
        eventHandler.registStopVoteListener(listener, socket);
        eventHandler.registVoteResultListener(listener, socket);
        // 抽奖
        eventHandler.registStartLotteryListener(listener, socket);
        eventHandler.registStopLotteryListener(listener, socket);
        eventHandler.registWinLotteryListener(listener, socket, viewer);
        eventHandler.registPrizeSendListener(listener, socket);

        // 问卷调查
        questionnaireHandler.registQuestionnaireListener(listener, socket, preferPrimaryLine, viewer);
        questionnaireHandler.registQuestionnaireStopListener(listener, socket);
        //课外问卷
        questionnaireHandler.registExeternalQuestionnaireListener(listener, socket, preferPrimaryLine, viewer);
        questionnaireHandler.registQuestionnaireStatisListener(listener, socket, preferPrimaryLine, viewer);
        // 考试监听
        practiceHandler.registPracticePublishListener(listener, socket, viewer);
        practiceHandler.registPracticeStopListener(listener, socket);
        practiceHandler.registPracticeCloseListener(listener, socket);

        // Speaking events go straight to the RtcClient created with this socket.
        socket.on("accept_speak", rtcClient.onAcceptSpeak);
        socket.on("speak_peer_list", rtcClient.onSpeakPeerList);
        socket.on("speak_message", rtcClient.onSpeakMessage);
        socket.on("speak_disconnect", rtcClient.onSpeakDisconnect);
        // Connect is last so every listener above is registered when the first event arrives.
        socket.connect();
    }

    /**
     * 断开socket连接
     */
    private void disconnectSocket() {
        if (socket != null) {
            // Disconnects this socket and the pool's socket, then nulls the field so
            // socket-dependent calls such as changeNickName and startRtcConnect see no connection.
            socket.disconnect();
            ELog.i(TAG, "disconnectSocketIO.");
            SocketIOPool.disConnectSocket();
            socket = null;
        }
    }

    /**
     * 从server获取启动信息
     */
    private void requestPlayUrl(boolean isLowLatency) throws JSONException, IOException, DWLiveException {
        // The lowlatency key is added for low-latency rooms and removed otherwise.
        if (isLowLatency)
            playParams.put("lowlatency", "1");
        else
            playParams.remove("lowlatency");
        // playParams carries userid and roomid from login plus the lowlatency key set just above.
        String url = "https://stream.live-host.example/api/rtmp/play?" + HttpUtil.createQueryString(playParams);
        ELog.i(TAG, "[-->start<--] get play rtmp url. isLowLatency = " + isLowLatency);
        // A null response is reported as NETWORK_ERROR to the caller.
        String result = DWHttpRequest.retrieve(url, 5 * 1000);
        if (result == null) {
            ELog.e(TAG, "[-->end<--] get play rtmp url failed.");
            throw new DWLiveException(ErrorCode.NETWORK_ERROR, "get rtmp play url fail");
        }
        ELog.e(TAG, "[-->end<--] get play rtmp url.");
        //解析播放地址
        parsePlayUrl(result);
    }

    /**
     * Starts empty, so the first non-empty live id always differs and raises the first-play flag;
     * it is not reset anywhere in this class.
     */
    String lastLiveId = "";
    /**
     * Ids of history questions asked by this viewer; loadHistoryAnswers uses them so private
     * answers show only to their asker.
     */
    private ArrayList<String> myQuestionIds = new ArrayList<>();

    /**
     * 解析播放地址
     */
    private void parsePlayUrl(String result) throws JSONException, IOException, DWLiveException {
        JSONObject playPathjsonObject = new JSONObject(result);
        String resultString = playPathjsonObject.getString("result");
        // Only a result of "OK" is accepted; a missing key throws JSONException before this check.
        if (!"OK".equals(resultString)) {
            ELog.e(TAG, "获取直播播放地址失败，resultString is not == ok， result = " + result);
            throw new DWLiveException(ErrorCode.INVALID_REQUEST, "get url fail");
        }
        // upid and live are required; upId is later sent with the player statistics.
        upId = playPathjsonObject.getString("upid");
        JSONObject liveJsonObject = playPathjsonObject.getJSONObject("live");
        playInfo.init(liveJsonObject);
        // liveId 与上一次不同时, 重新标记为首次播放
        if (lastLiveId != null && playInfo != null && !TextUtils.isEmpty(playInfo.getLiveId())
                && !playInfo.getLiveId().equals(lastLiveId)) {
            if (livePlayer != null) {
                // Example: last id "a", new id "b" raises the flag and stores "b"; an empty new id
                // changes nothing.
                livePlayer.setFirstPlay(true);
            }
            lastLiveId = playInfo.getLiveId();
        }
        // Runs on whichever thread called parsePlayUrl, so playback can start from the start
        // thread or the publish-stream thread.
        handlePlayStatus();
    }

    /**
     * 处理播放状态
     */
    private void handlePlayStatus() throws IOException, DWLiveException {
        // Status codes from the play response: 0 plays at once, 1 waits, 2 reports a normal stream
        // end, 3 only logs; other values change nothing.
        switch (playInfo.getStatus()) {
            case 0:
                ELog.i(TAG, "当前播放状态：playing");
                // Relative time 0 selects live playback rather than played-back playback.
                startPlay(0);
                break;
            case 1:
                ELog.i(TAG, "当前播放状态：preparing");
                playStatus = PlayStatus.PREPARING;
                if (listener != null) {
                    listener.onLiveStatus(playStatus);
                }
                break;
            case 2:
                ELog.i(TAG, "当前播放状态：finish");
                // A finished stream also reports PREPARING, as the enum has no finished value.
                playStatus = PlayStatus.PREPARING;
                if (listener != null)
                    listener.onStreamEnd(true);
                break;
            case 3:
                ELog.i(TAG, "over watcher");
                break;
            default:
                break;
        }
    }

    /**
     * 请求文档数据
     */
    private void requestDocs() {
        // Uses new parameters rather than viewParams, so the viewer key is not part of this
        // request.
        Map<String, String> docParams = new HashMap<>();
        docParams.put("roomid", roomId);
        docParams.put("userid", userId);
        String url = "https://room.live-host.example/api/room/docs?" + HttpUtil.createQueryString(docParams);
        String result = DWHttpRequest.retrieve(url, 5 * 1000);
        // A null or empty response is skipped silently, leaving roomDocInfos as it was.
        if (!TextUtils.isEmpty(result))
            try {
                parseDocList(result);
            } catch (JSONException e) {
                ELog.e(TAG, "获取直播所有文档信息信息失败，Reason = Json Parse Error");
            }
    }

    /**
     * 解析文档列表
     *
     * @param result 文档列表数据
     * @throws JSONException 解析失败
     */
    private void parseDocList(String result) throws JSONException {
        JSONObject historyJsonObject = new JSONObject(result);
        // A false success is only logged; parsing continues and throws JSONException if datas or
        // docs is missing.
        boolean isSuccess = historyJsonObject.getBoolean("success");
        String msg = historyJsonObject.getString("msg");
        if (!isSuccess) {
            ELog.e(TAG, "获取直播所有文档信息信息失败，msg:" + msg);
        }
        JSONObject datasJsonObject = historyJsonObject.getJSONObject("datas");
        JSONArray datasJsonArray = datasJsonObject.getJSONArray("docs");
        // A new map replaces the old one; when two entries share a docId, the later entry wins.
        roomDocInfos = new HashMap<>();
        for (int i = 0; i < datasJsonArray.length(); i++) {
            RoomDocInfo info = new RoomDocInfo(datasJsonArray.getJSONObject(i));
            roomDocInfos.put(info.getDocId(), new RoomDocInfo(datasJsonArray.getJSONObject(i)));
        }
    }

    /**
     * 从server获取直播历史消息
     */
    private void requestHistoryInfo() throws JSONException, DWLiveException {
        // 获取历史数据需在直播中
        if (playInfo.getStatus() != 0)
            return;
        // Needs a successful login, since viewer is read; the key stays in viewParams for later
        // requests.
        viewParams.put("key", viewer.getKey());
        String url = "https://room.live-host.example/api/view/info?" + HttpUtil.createQueryString(viewParams);
        // 请求地址含用户key, 不写入日志
        ELog.i(TAG, "准备获取历史直播信息.");
        // A null response is reported to onAuthorized's thread as NETWORK_ERROR.
        String result = DWHttpRequest.retrieve(url, 5 * 1000);
        if (result == null) {
            ELog.e(TAG, "获取直播历史信息失败，result == null");
            throw new DWLiveException(ErrorCode.NETWORK_ERROR, "get history info fail");
        }
        // The full response text is logged here.
        ELog.i(TAG, "请求直播历史信息成功，准备解析json数据：result:" + result);
        //解析历史信息
        parseHistoryInfo(result);
    }

    /**
     * 解析历史信息
     *
     * @param result 历史信息
     */
    private void parseHistoryInfo(String result) throws JSONException, DWLiveException {
        JSONObject historyJsonObject = new JSONObject(result);
        // A false success throws with the server's msg, so nothing from history is replayed.
        boolean isSuccess = historyJsonObject.getBoolean("success");
        String msg = historyJsonObject.getString("msg");
        if (!isSuccess) {
            ELog.e(TAG, "获取直播历史信息失败，msg:" + msg);
            throw new DWLiveException(ErrorCode.INVALID_REQUEST, msg);
        }
        JSONObject datasJsonObject = historyJsonObject.getJSONObject("datas");
        JSONObject metaJsonObject = datasJsonObject.getJSONObject("meta");
        // isPublishing must be the string "1"; otherwise no history of any kind is replayed and
        // historyData is left as it was.
        String isPublishing = metaJsonObject.getString("isPublishing");
        if (!"1".equals(isPublishing)) {
            return;
        }
        // Collects only pageChange, animation and draw, the parts handed to the web view;
        // broadcast, questions, answers and chat go to the listener directly.
        historyData = new JSONObject();
        //解析历史页码信息
        if (metaJsonObject.has("pageChange")) {
            historyData.put("pageChange", metaJsonObject.getJSONArray("pageChange"));
            showHistoryPageChange(metaJsonObject.getJSONArray("pageChange"));
        }
        //解析历史动画信息
        if (metaJsonObject.has("animation")) {
            historyData.put("animation", metaJsonObject.getJSONArray("animation"));
        }
        //解析历史画板信息
        if (metaJsonObject.has("draw")) {
            historyData.put("draw", metaJsonObject.getJSONArray("draw"));
        }
        //显示历史画板信息
        showHistoryData();
        //解析历史广播信息
        if (metaJsonObject.has("broadcast")) {
            showHistoryBroadcast(metaJsonObject.getJSONArray("broadcast"));
        }
        //解析历史问答信息
        if (metaJsonObject.has("question")) {
            loadHistoryQuestions(metaJsonObject.getJSONArray("question"));
        }
        if (metaJsonObject.has("answer")) {
            // Answers are loaded after questions because private answers are matched against the
            // ids loadHistoryQuestions gathers.
            loadHistoryAnswers(metaJsonObject.getJSONArray("answer"));
        }
        //解析历史聊天信息
        if (metaJsonObject.has("chatLog")) {
            // Chat is loaded last, so a JSON error in questions or answers prevents it.
            loadHistoryChat(metaJsonObject.getJSONArray("chatLog"));
        }
        ELog.e(TAG, "live history data parse finished.");
    }

    /**
     * 显示历史数据页码信息
     *
     * @param pageChangeInfo 历史页面数据
     */
    private void showHistoryPageChange(JSONArray pageChangeInfo) {
        try {
            // Only the last pageChange entry is reported, e.g. with three entries index 2 is used;
            // width and height default to 0 when absent.
            if (pageChangeInfo.length() > 0) {
                JSONObject jsonObject = (JSONObject) pageChangeInfo.get(pageChangeInfo.length() - 1);
                PageInfo pageInfo = new PageInfo();
                pageInfo.setHistoryPageInfo(jsonObject, preferPrimaryLine);
                if (listener != null) {
                    Log.d(TAG, "historyPageChange: " + jsonObject.toString());
                    int width = 0, height = 0;
                    if (jsonObject.has("width"))
                        width = jsonObject.getInt("width");
                    if (jsonObject.has("height"))
                        height = jsonObject.getInt("height");
                    listener.onPageChange(pageInfo.getDocId(), pageInfo.getDocName(), width, height, pageInfo.getPageIndex(), pageInfo.getTotalPage());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析历史广播数据
     *
     * @param broadcastInfo 历史广播数据
     */
    private void showHistoryBroadcast(JSONArray broadcastInfo) {
        // All messages go out in one list; a parse error in any entry drops the whole batch and is
        // only printed.
        if (broadcastInfo != null && broadcastInfo.length() > 0) {
            try {
                ArrayList<BroadCastMsg> msgs = new ArrayList<BroadCastMsg>();
                for (int i = 0; i < broadcastInfo.length(); i++) {
                    BroadCastMsg broadCastMsg = new BroadCastMsg(broadcastInfo.getJSONObject(i));
                    msgs.add(broadCastMsg);
                }
                if (listener != null) {
                    listener.onHistoryBroadcastMsg(msgs);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 加载历史问题数据
     *
     * @param questionInfo 历史问题数据
     */
    private void loadHistoryQuestions(JSONArray questionInfo) throws JSONException {
        // Rebuilt per load, so ids from an earlier history cannot reveal private answers.
        myQuestionIds = new ArrayList<>();
        for (int i = 0; i < questionInfo.length(); i++) {
            Question question = new Question();
            question.setHistoryQuestion((JSONObject) questionInfo.get(i));
            notifyQuestion(question);
            // getViewer() must be set, which login provides.
            if (getViewer().getId().equals(question.getQuestionUserId())) {
                myQuestionIds.add(question.getId());
            }
        }
    }

    /**
     * 加载历史答案数据
     *
     * @param answerInfo 历史答案数据
     */
    private void loadHistoryAnswers(JSONArray answerInfo) throws JSONException {
        for (int i = 0; i < answerInfo.length(); i++) {
            // isPrivate and encryptId are required on every entry; a missing one throws, and the
            // remaining answers and chat are not loaded.
            int isPrivate = answerInfo.getJSONObject(i).getInt("isPrivate");
            String encryptId = answerInfo.getJSONObject(i).getString("encryptId");
            //如果isprivate 为1，inquestionuserid不为自己则跳过
            if (!(isPrivate == 1 && !myQuestionIds.contains(encryptId))) {
                Answer answer = new Answer();
                answer.setHistoryAnswer((JSONObject) answerInfo.get(i));
                notifyAnswer(answer);
            }
        }
    }

    /**
     * 加载历史聊天数据
     *
     * @param chatInfo 历史聊天数据
     */
    private void loadHistoryChat(JSONArray chatInfo) throws JSONException {
        // templateInfo must be set; chatView "0" drops history chat entirely.
        if ("0".equals(templateInfo.getChatView()))
            return;
        if (chatInfo == null || chatInfo.length() == 0)
            return;
        // The whole chat history is delivered in one call, in array order.
        ArrayList<ChatMessage> historyChatLogs = new ArrayList<>();
        for (int i = 0; i < chatInfo.length(); i++) {
            ChatMessage historyChatLog = new ChatMessage();
            historyChatLog.setHistoryChat(chatInfo.getJSONObject(i));
            historyChatLogs.add(historyChatLog);
        }
        if (listener != null)
            listener.onHistoryChatMessage(historyChatLogs);
    }

    /**
     * 切换播放源
     *
     * @param playSourceIndex 播放源索引
     */
    public void changePlaySource(int playSourceIndex) {
        if (playInfo == null) return;
        //判断当前播放源索引，播放源不存在则返回
        if (playSourceIndex >= playInfo.getHost(preferPrimaryLine).size() || playSourceIndex < 0)
            return;
        // Stored before playing so startPlay reads the new index.
        currentSourceIndex = playSourceIndex;
        try {
            // Runs on the caller's thread, unlike start, so the player setup blocks the caller
            // briefly.
            startPlay(0);
        } catch (IOException e) {
            if (listener != null)
                listener.onException(new DWLiveException(ErrorCode.NETWORK_ERROR, "播放失败"));
        } catch (DWLiveException e) {
            if (listener != null)
                listener.onException(e);
        }
    }

    /**
     * 切换播放方式，视频/音频
     *
     * @param playMode   播放方式
     */
    public void changePlayMode(Surface surface, PlayMode playMode) {
        // Stored before the restart so startPlay picks the audio or video address.
        this.playMode = playMode;
        try {
            restartVideo(surface);
        } catch (IOException e) {
            if (listener != null)
                listener.onException(new DWLiveException(ErrorCode.NETWORK_ERROR, "播放失败"));
        } catch (DWLiveException e) {
            if (listener != null)
                listener.onException(e);
        }
    }

    /**
     * 改变当前直播文档的模式
     *
     * @param docModeType 页面的模式
     */
    public void changeDocModeType(DocModeType docModeType) {
        // A call with the current mode does nothing.
        if (this.docModeType == docModeType) {
            return;
        }
        this.docModeType = docModeType;
        // 通知房间事件处理切换文档模式
        if (roomHandler != null && docView != null) {
            // Without a room handler or doc view the mode is only stored; initSocketIO passes it
            // to the next room handler.
            roomHandler.changeDocModeType(docModeType, docView);
        }
    }

    /**
     * 改变自由模式的页码
     *
     * @param docId 文档id
     * @param page  页码
     * @return 是否切换
     */
    public boolean changePageTo(String docId, int page) {
        // 当且仅当在自由模式中支持变更
        if (docModeType == DocModeType.NORMAL_MODE) {
            // Normal mode follows the presenter, so viewer page changes are refused.
            return false;
        }
        try {
            if (roomDocInfos == null) {
                return false;
            }
            RoomDocInfo docInfo = roomDocInfos.get(docId);
            if (docInfo == null) {
                // 文档不存在
                return false;
            }
            if (docInfo.getPages() == null) return false;
            // 页码越界
            if (page < 0 || page >= docInfo.getPages().size()) return false;

            // page is zero-based: a document with 5 pages accepts 0 through 4.
            RoomDocInfo.Page pageInfo = docInfo.getPages().get(page);
            if (pageInfo == null) {
                return false;
            }
            // 页码
            JSONObject pageInfoJson = new JSONObject();
            // Wraps the page data in an action/value object, with useSDK false, and hands it to
            // the doc view as a string.
            pageInfoJson.put("docid", docId);
            pageInfoJson.put("fileName", docInfo.getDocName());
            pageInfoJson.put("page", page);
            pageInfoJson.put("url", pageInfo.getSrc());
            pageInfoJson.put("useSDK", false);

            JSONObject changePageJson = new JSONObject();
            changePageJson.put("action", "page_change");
            changePageJson.put("value", pageInfoJson);

            if (docView != null) {
                docView.changePage(changePageJson.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // true means the document and page exist; with no docView the page is validated but
        // nothing is shown.
        return true;
    }

    /**
     * 改变文档背景色
     *
     * @param color 文档背景色
     */
    public void changeDocBackgroundColor(String color) {
        if (docWebView != null) {
            // A no-op unless the template enabled the web document view.
            docWebView.setBackgroundColor(color);
        }
    }

    /**
     * 设置是否启用硬件加速
     *
     * @param mediaCodecEnabled true为启用, false为禁用
     */
    public void setMediaCodec(boolean mediaCodecEnabled) {
        // Read on the next startPlay; a player already running keeps its current options.
        this.mediaCodecEnabled = mediaCodecEnabled;
    }

    /**
     * 设置默认的播放模式 音频/视频 VIDEO/SOUND
     *
     * @param defaultPlayMode 播放模式
     */
    public void setDefaultPlayMode(PlayMode defaultPlayMode) {
        // Like setMediaCodec, used from the next startPlay; changePlayMode instead applies the
        // mode at once.
        this.playMode = defaultPlayMode;
    }

    /**
     * 设置清晰度
     *
     * @param qualityIndex 清晰度对应索引
     */
    public void setQuality(int qualityIndex) {
        // Not range-checked here; the value is passed to playInfo.getPlayUrl on the next
        // startPlay.
        this.qualityIndex = qualityIndex;
    }

    /**
     * 停止播放，断开连接，暂停直播，结束订阅用户
     */
    public void stop() {
        // The order matters: speaking is ended while the socket is still open, because
        // disConnectApplySpeak emits over it, and the socket is closed before the player stops.
        ELog.i(TAG, "stop...");
        // 退出消息连麦
        if (rtcClient != null) {
            rtcClient.dispose();
            rtcClient.cancelTimer();
        }
        // Sends cancel_request_speak whether or not a request is pending.
        disConnectApplySpeak();
        disConnectSpeak();
        //去除主屏房间信息显示
        if (roomHandler != null)
            roomHandler.setVideoMainNULL();
        //关闭用户计时
        cancelRoomUserCountTimer();
        //断开socket连接
        disconnectSocket();
        // The player is stopped but kept, so start can reuse it.
        if (livePlayer != null) {
            livePlayer.stop();
        }
    }

    /**
     * 退出清理所有数据
     */
    public void onDestroy() {
        // Unlike stop, this neither disconnects the socket nor cancels the user-count timer.
        ELog.i(TAG, "destory");
        if (rtcClient != null) {
            rtcClient.destroy();
        }
        // With the listener cleared, later socket events reach no callback.
        listener = null;
        localRender = null;
        remoteRender = null;
        appContext = null;
        rtcListener = null;
        if (docView != null) {
            docView.release();
            docView = null;
        }
    }

    /**
     * 屏幕方向旋转
     */
    public void docApplyNewConfig(Configuration newConfig) {
        // Rotation reaches the doc view only in the web-document template.
        if (docView != null && templateInfo != null && "1".equals(templateInfo.getPdfView())) {
            docView.onConfigurationChanged(newConfig);
            if (!isDocFitWidth()) {
                // 非充满宽度时重新调整文档尺寸
                if (docWebView != null) {
                    docWebView.resize();
                }
            }
        }
    }

    /**
     * 开始播放 relTime 等于0时开始直播，大于0开始回放
     *
     * @throws IOException
     */
    private void startPlay(int relTime) throws IOException, DWLiveException {
        ELog.i(TAG, "开始异步准备播放器");
        // changePlaySource, changePlayMode and restartVideo all fail with PROCESS_FAIL until
        // setDWLivePlayer has run.
        if (livePlayer == null) {
            ELog.e(TAG, "player is null");
            throw new DWLiveException(ErrorCode.PROCESS_FAIL, "player is null");
        }
        String currentPlayUrl;
        // 根据房间延时获取播放地址
        if (getRoomInfo().getDelayTime() == 0) {
            // Low-latency rooms use preferPrimaryLine and delayed rooms always pass false; the
            // first argument is true only for multi-quality rooms.
            currentPlayUrl = playInfo.getPlayUrl(getRoomInfo().getMultiQuality() == 1, preferPrimaryLine, currentSourceIndex, qualityIndex);
        } else {
            currentPlayUrl = playInfo.getPlayUrl(getRoomInfo().getMultiQuality() == 1, false, currentSourceIndex, qualityIndex);
        }
        // A missing address returns before onLiveStatus, so no status callback fires.
        if (currentPlayUrl == null) {
            ELog.e(TAG, "播放地址为空，播放失败，currentPlayUrl is null");
            return;
        }
        // 设置回放时间
        Map<String, String> params = new LinkedHashMap<>();
        // A positive relTime is sent as wsStreamTimeREL, e.g. relTime 120 appends
        // ?wsStreamTimeREL=120, and the listener is told this is played-back playback.
        if (relTime > 0) {
            params.put("wsStreamTimeREL", relTime + "");
            if (listener != null)
                listener.isPlayedBack(true);
        } else {
            if (listener != null)
                listener.isPlayedBack(false);
        }
        if (params.size() > 0)
            currentPlayUrl += "?" + HttpUtil.createQueryString(params);
        try {
            // The same player object is reset and set up again on every call.
            livePlayer.reset();
            if (livePlayer instanceof DWLivePlayer) {
                //添加播放器统计参数
                Map<String, String> statisticsMap = new HashMap<>();
                // loginParams supplies userid and roomid and viewer supplies its id, so a login
                // must come before playback.
                statisticsMap.put("userid", loginParams.get("userid"));
                statisticsMap.put("roomid", loginParams.get("roomid"));
                statisticsMap.put("liveid", playInfo.getLiveId());
                statisticsMap.put("viewerid", viewer.getId());
                statisticsMap.put("upid", upId);
                livePlayer.initStatisticsParams(statisticsMap);
            }
            //设置播放器参数 (分类 4: 播放器选项, 1: 格式选项)
            if (mediaCodecEnabled) {
                // These three decoding options are set only after setMediaCodec(true); otherwise
                // none of them is set.
                livePlayer.native_profileBegin("libijkplayer.so");
                livePlayer.setOption(4, "mediacodec", 1L);
                livePlayer.setOption(4, "mediacodec-auto-rotate", 1L);
                livePlayer.setOption(4, "mediacodec-handle-resolution-change", 1L);
            }
            livePlayer.setOption(4, "overlay-format", 842225234L);
            livePlayer.setOption(4, "soundtouch", 1L);
            if (getRoomInfo().getDelayTime() == 0) {
                // disable media data buffering
                livePlayer.setOption(4, "max-buffer-size", 0L);
                livePlayer.setOption(4, "sync-av-start", 0L);
                livePlayer.setOption(4, "start-on-prepared", 1L);
                livePlayer.setOption(1, "fflags", "nobuffer");
                livePlayer.setOption(4, "infbuf", 1L);
                livePlayer.setOption(4, "packet-buffering", 0L);
            } else {
                //延时直播
                int reconnectDelay = getRoomInfo().getDelayTime() * 1000;
                // The cache limit is the room delay in milliseconds but at least 3000: a delay of
                // 5 gives 5000, a delay of 2 gives 3000.
                livePlayer.setOption(4, "max_cached_duration", reconnectDelay > delayedDrawDelayMs ? reconnectDelay : delayedDrawDelayMs);
            }
            livePlayer.setVolume(1.0f, 1.0f);
            // 给播放器设置视屏输出容器
            livePlayer.setSurface(surface);
            // 当前音频模式
            if (playMode == PlayMode.SOUND) {
                // Audio mode uses the audio address for the current source index instead of
                // currentPlayUrl.
                int analyzeDuration = 20 * 1000;
                livePlayer.setOption(1, "analyzeduration", analyzeDuration);
                livePlayer.setDataSource(playInfo.getAudioPlayUrl(currentSourceIndex));
            } else {
                // 当前视频模式
                if (getRoomInfo().getDelayTime() == 0) {
                    livePlayer.setOption(1, "analyzeduration", 50 * 1000);
                } else {
                    livePlayer.setOption(1, "analyzeduration", 200 * 1000);
                }
                if (getRoomInfo().getDelayTime() == 0)
                    livePlayer.setOption(1, "analyzeduration", 10 * 1000);
                else
                    livePlayer.setOption(1, "analyzeduration", 100 * 1000);
                // 设置播放地址
                livePlayer.setDataSource(HttpUtil.getPlayerRtmpUrl(currentPlayUrl));
            }
            // Preparation is asynchronous; PLAYING is set once it is requested, not once frames
            // arrive.
            livePlayer.prepareAsync();
            playStatus = PlayStatus.PLAYING;
            ELog.i(TAG, "直播播放器准备完成");
        } catch (IllegalStateException e) {
            // Only logged; onLiveStatus below then reports whatever status was held before this
            // call.
            Log.e(TAG, "catch IllegalStateException crash, when try to play");
        }
        if (listener != null) {
            listener.onLiveStatus(playStatus);
        }
    }


    private Emitter.Listener onConnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ELog.i(TAG, "call: onConnect success");
        }
    };

    /**
     * Example: a failure on primary moves to backup, a failure on backup moves back to primary,
     * and with no backup the primary is tried again.
     */
    private Emitter.Listener onReconnectFailedListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ELog.i(TAG, "pusher 重连失败，查询是否存在备用地址，并尝试重新建立连接");
            if (backupPusherUrl == null || backupPusherUrl.isEmpty()) {
                currentPusherUrl = primaryPusherUrl;
            } else {
                // When currentPusherUrl matches neither line, it stays unchanged.
                if (currentPusherUrl.equals(backupPusherUrl)) {
                    currentPusherUrl = primaryPusherUrl;
                } else if (currentPusherUrl.equals(primaryPusherUrl)) {
                    currentPusherUrl = backupPusherUrl;
                }
            }
            ELog.i(TAG, "EVENT_RECONNECT_FAILED，再次执行初始化socket事件" + currentPusherUrl);
            // A new socket is built through initSocketAsync, which also restarts the user-count
            // timer.
            initSocketAsync();
        }
    };

    private Emitter.Listener onConnectingListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ELog.i(TAG, "onConnecting");
        }
    };

    private Emitter.Listener onConnectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ELog.i(TAG, "onConnectError");
        }
    };

    private Emitter.Listener onDisconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ELog.i(TAG, "onDisconnect");
        }
    };

    private Emitter.Listener onReconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ELog.i(TAG, "onReconnect");
        }
    };

    private Emitter.Listener onDrawListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // templateInfo must be set; rooms without the web document view ignore draw events.
            if ("0".equals(templateInfo.getPdfView())) {
                return;
            }
            // Only the first argument is used, and data that is not a JSON object or array is
            // dropped.
            final String drawStr = toDrawScriptArgument(String.valueOf(args[0]));
            if (drawStr == null) {
                return;
            }
            // Each draw event gets its own sleeping thread so the socket thread is not held up.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Draws wait 1300 ms in low-latency rooms and 3000 ms in delayed rooms
                        // before being posted.
                        Thread.sleep(getRoomInfo().getDelayTime() == 0 ? lowLatencyDrawDelayMs : delayedDrawDelayMs);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e + "");
                    }
                    // 绘画
                    if (docWebView != null) {
                        // loadUrl runs on the web view's thread, so the call is posted.
                        docWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                docWebView.loadUrl("javascript:" + "window.cacheAndDraw" + "(" + drawStr + ")");
                            }
                        });
                    }
                }
            }).start();
        }
    };

    /**
     * 将绘画数据转为 JSON 字面量, 作为脚本调用参数
     *
     * @param drawStr 绘画数据
     * @return JSON 字面量, 数据不是 JSON 对象或数组时返回 null
     */
    private static String toDrawScriptArgument(String drawStr) {
        // Parses and reserializes the data so only a JSON object or array reaches the script call;
        // a bare string, number or malformed text returns null.
        try {
            Object value = new JSONTokener(drawStr).nextValue();
            if (value instanceof JSONObject || value instanceof JSONArray) {
                return value.toString().replace("%", "\\u0025");
            }
        } catch (JSONException e) {
            ELog.e(TAG, "draw data parse failed.");
        }
        return null;
    }

    private Emitter.Listener onAuthorizedListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // While the viewer is speaking, a repeated authorization does not reload
                    // history or documents.
                    if (rtcClient != null && rtcClient.isSpeaking)
                        return;
                    try {
                        ELog.i(TAG, "socket onAuthorized 授权成功");
                        // 同步历史数据数据
                        requestHistoryInfo();
                        //请求房间文档信息
                        requestDocs();
                        // onInitFinished receives the host count and, for multi-quality rooms, the
                        // multi-quality list, otherwise the single-quality list; both come from
                        // playInfo as filled by the play-url thread.
                        if (listener != null) {
                            //初始化完成
                            if (getRoomInfo().getMultiQuality() == 1)
                                listener.onInitFinished(playInfo.getHost(preferPrimaryLine).size(), playInfo.getMultiQuality());
                            else
                                listener.onInitFinished(playInfo.getHost(preferPrimaryLine).size(), playInfo.getQuality());
                        }
                    } catch (JSONException e) {
                        ELog.e(TAG, "解析历史数据失败，JSONException：" + e.getLocalizedMessage());
                        if (listener != null)
                            listener.onException(new DWLiveException(ErrorCode.PROCESS_FAIL, e.getMessage()));
                    } catch (DWLiveException e) {
                        ELog.e(TAG, "获取历史直播信息失败，DWLiveException：" + e.getLocalizedMessage());
                        if (listener != null)
                            listener.onException(e);
                    }
                }
            }).start();
        }
    };

    private Emitter.Listener onPublishStreamListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ELog.i(TAG, "onPublishStream...");
                    // 标记直播开始时间
                    markLiveStart();
                    try {
                        // Waits one second before asking for the new stream address.
                        Thread.sleep(1 * 1000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    try {
                        // Any failure here calls stop, which also closes the socket, unlike the
                        // same failure during start.
                        requestPlayUrl(getRoomInfo().getDelayTime() == 0);
                    } catch (JSONException e) {
                        stop();
                        ELog.e(TAG, "Catch JSONException, Call DWLive.stop");
                        if (listener != null)
                            listener.onException(new DWLiveException(ErrorCode.PROCESS_FAIL, e.getMessage()));
                    } catch (IOException e) {
                        stop();
                        ELog.i(TAG, "Catch IOException, Call DWLive.stop");
                        if (listener != null)
                            listener.onException(new DWLiveException(ErrorCode.INVALID_REQUEST, e.getMessage()));
                    } catch (DWLiveException e) {
                        stop();
                        ELog.i(TAG, "Catch DWLiveException, Call DWLive.stop");
                        if (listener != null)
                            listener.onException(e);
                    }
                }
            }).start();
        }
    };

    private Emitter.Listener onEndStreamListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // args[0] is cast to String, so any other payload type throws ClassCastException on
            // the socket thread.
            final String jsonString = (String) args[0];
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ELog.i(TAG, "onEndStream...");
                    if (rtcClient != null) {
                        // Speaking is ended as soon as the stream ends.
                        rtcClient.dispose();
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    playStatus = PlayStatus.PREPARING;
                    // Defaults to a normal end when the payload is not JSON or lacks
                    // value.endNormal.
                    boolean isNormal = true;
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        isNormal = jsonObject.getJSONObject("value").getBoolean("endNormal");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (listener != null) {
                        listener.onStreamEnd(isNormal);
                    }
                }
            }).start();
        }
    };

    private Emitter.Listener onAnnouncementListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (listener != null) {
                // Nothing is parsed or stored without a listener; with one, an action of "release"
                // stores the new text and any other action clears it and reports isRemove true.
                boolean isRemove = false;
                try {
                    JSONObject jsonObject = new JSONObject(args[0].toString());
                    String action = jsonObject.getString("action");
                    if ("release".equals(action)) {
                        isRemove = false;
                        announcement = jsonObject.getString("announcement");
                    } else {
                        isRemove = true;
                        announcement = null;
                    }
                    listener.onAnnouncement(isRemove, announcement);
                } catch (JSONException e) {
                    ELog.e(TAG, "onAnnouncement ... failed.");
                    listener.onException(new DWLiveException(ErrorCode.PROCESS_FAIL, e.getLocalizedMessage()));
                }
            }
        }
    };

    private Emitter.Listener onChangeNicknameListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Empty nicknames are ignored; a non-empty one updates only the local viewer object.
            String newNickName = args[0].toString();
            if (!TextUtils.isEmpty(newNickName))
                viewer.setName(newNickName);
        }
    };

    private void notifyQuestion(Question question) {
        if (listener != null) {
            listener.onQuestion(question);
        }
    }

    private void notifyAnswer(Answer answer) {
        if (listener != null) {
            listener.onAnswer(answer);
        }
    }

    //开始房间人数反馈计时
    private void startRoomUserCountTimer() {
        // Cancels the previous timer first, so repeated socket inits leave a single timer running.
        cancelRoomUserCountTimer();
        roomUserCountTimer = new Timer();
        roomUserCountTask = new TimerTask() {
            @Override
            public void run() {
                if (roomHandler != null) {
                    roomHandler.sendRoomUserCount(socket);
                }
            }
        };
        // Sends the first count at once, then every 15000 ms on the timer's own thread, using
        // whatever socket the field holds at that moment.
        roomUserCountTimer.schedule(roomUserCountTask, 0, 15 * 1000);
    }

    //取消房间人数反馈线程
    private void cancelRoomUserCountTimer() {
        // A cancelled Timer cannot take new tasks, which is why startRoomUserCountTimer creates a
        // new one each time.
        if (roomUserCountTask != null) {
            roomUserCountTask.cancel();
        }
        if (roomUserCountTimer != null) {
            roomUserCountTimer.cancel();
        }
    }

    //返回当前播放状态
    public PlayStatus getPlayStatus() {
        return playStatus;
    }

    public Viewer getViewer() {
        return viewer;
    }

    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    private void markLiveStart() {
        // Creates liveInfo when login had none, so getLiveInfo is non-null after a publish event.
        if (liveInfo == null) liveInfo = new LiveInfo();
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Uses the device's local time, formatted to the second, and resets the duration to 0.
        String startTime = sdf.format(date);
        liveInfo.setLiveStartTime(startTime);
        liveInfo.setLiveDuration(0);
    }

    public LiveInfo getLiveInfo() {
        return liveInfo;
    }

    public HashMap<String, RoomDocInfo> getRoomDocInfos() {
        return roomDocInfos;
    }

    /**
     * 当前文档是否充满宽度
     *
     * @return true充满宽度, false充满高度
     */
    public boolean isDocFitWidth() {
        // Display mode 2 means fit width; any other mode, or no login yet, means fit height.
        if (roomInfo == null) return false;
        return roomInfo.getDocumentDisplayMode() == 2;
    }

    public TemplateInfo getTemplateInfo() {
        return templateInfo;
    }

    public PublishInfo getPublishInfo() {
        return publishInfo;
    }

    public String getAnnouncement() {
        return announcement;
    }

    /**
     * 主动获取回放时间
     */
    public void getLivePlayedTime() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only roomId is sent in this request.
                String url = "https://stream.live-host.example/api/live/time" + "?roomid=" + roomId;
                String responseStr = DWHttpRequest.retrieve(url, 5 * 1000);
                try {
                    // Every exception in this block, from parsing or from the thrown cases below,
                    // ends in onLivePlayedTimeException.
                    JSONObject jsonObject = new JSONObject(responseStr);
                    String result = jsonObject.getString("result");
                    if (result == null) {
                        throw new DWLiveException(ErrorCode.NETWORK_ERROR, "获取回放时间失败");
                    } else {
                        if ("OK".equals(result)) {
                            int time = jsonObject.getInt("time");
                            // Six seconds are subtracted and anything below 6 becomes -1: time 20
                            // reports 14, time 6 reports 0, time 5 reports -1.
                            if (time < 6)
                                time = -1;
                            else
                                time = time - 6;
                            if (listener != null) {
                                listener.onLivePlayedTime(time);
                            }
                        } else {
                            throw new JSONException("result:fail");
                        }
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onLivePlayedTimeException(e);
                    }
                }
            }
        }).start();
    }

    /**
     * 从指定时间开始回放, 不超过房间允许的回放时长
     *
     * @param playedTime 回放时间
     */
    public void startPlayedBackPlay(int playedTime) throws IOException, DWLiveException {
        // roomInfo must be set; dvr times 3600 caps the start point, e.g. dvr 2 gives a cap of
        // 7200, so 9000 plays from 7200 and 600 from 600; with dvr 0 or below nothing is played.
        int dvr = roomInfo.getDvr();
        int playedTimeTemp = 0;
        if (dvr > 0) {
            if (playedTime > dvr * 3600) {
                playedTimeTemp = dvr * 3600;
            } else {
                playedTimeTemp = playedTime;
            }
            startPlay(playedTimeTemp);
            return;
        }
    }

    public void setRtcClientParameters(RtcClient.RtcClientListener listener, SurfaceViewRenderer localRender, SurfaceViewRenderer remoteRender) {
        // Must be called before start, since initSocketIO builds the RtcClient from these values.
        this.rtcListener = listener;
        this.localRender = localRender;
        this.remoteRender = remoteRender;
    }

    public void startRtcConnect() {
        // Both public entry points do nothing until socket setup has created rtcClient.
        if (rtcClient != null)
            startRtcConnect(RtcClient.RtcConnectType.AUDIOVIDEO);
    }

    public void startVoiceRTCConnect() {
        if (rtcClient != null)
            startRtcConnect(RtcClient.RtcConnectType.AUDIO);
    }

    private void startRtcConnect(RtcClient.RtcConnectType connectType) {
        // rtcListener must be set before a speak request.
        if (socket == null || !socket.connected()) {
            // The error goes to rtcListener, not to the live listener.
            rtcListener.onSpeakError(new DWLiveException(ErrorCode.NETWORK_ERROR, "socket未连接"));
            return;
        }
        // Connect type AUDIOVIDEO or AUDIO is chosen by the public method that was called.
        rtcClient.startRtcConnect(connectType);
    }

    public void disConnectSpeak() {
        Log.e(TAG, "断开连麦，disConnectSpeak");
        // Safe to call with no RtcClient; stop calls it on every shutdown.
        if (rtcClient != null)
            rtcClient.disConnectSpeak();
    }

    public void disConnectApplySpeak() {
        // Without a viewer there is no id or name to send, so nothing is emitted.
        if (viewer == null) {
            Log.e(TAG, "no viewer info..");
            return;
        }
        try {
            JSONObject requestSpeakJObject = new JSONObject();
            requestSpeakJObject.put("viewerId", viewer.getId());
            requestSpeakJObject.put("viewerName", viewer.getName());
            // The type is always audiovideo, even after a voice-only request.
            requestSpeakJObject.put("type", "audiovideo");
            if (socket != null) {
                socket.emit("cancel_request_speak", requestSpeakJObject.toString());
            }
        } catch (JSONException e) {
            // A JSON failure goes to rtcListener, which must be set.
            rtcListener.onSpeakError(e);
        }
    }

    public void closeCamera() {
        if (rtcClient != null) {
            // Releases the local capture through the RtcClient without leaving the session.
            rtcClient.dispose();
        }
    }

    /**
     * 切换 video 的播放 view
     *
     * @param surface TextureView, SurfaceView
     */
    public void restartVideo(Surface surface) throws IOException, DWLiveException {
        // Replaces the surface, then repeats the full player setup at the live position.
        this.surface = surface;
        startPlay(0);
    }

    /**
     * 可用于横竖屏切换时, 移除本地视频
     */
    public void removeLocalRender() {
        if (rtcClient != null) {
            rtcClient.removeLocalRender();
        }
    }

    /**
     * 触发停止推流监听方法
     */
    public void notifyBanStream(String reason) {
        // Lets a handler pass a stream-ban reason on to the live listener.
        if (listener != null) {
            listener.onBanStream(reason);
        }
    }

    /**
     * 更改用户昵称
     */
    public void changeNickName(String nickName) {
        // Only emits the request; the local viewer name changes through onChangeNicknameListener.
        if (socket != null && !TextUtils.isEmpty(nickName)) {
            socket.emit("change_nickname", nickName);
        }
    }

    /**
     * 发送问题信息
     *
     * @param questionContent 当前问题文本
     */
    public void sendQuestionMsg(String questionContent) throws JSONException {
        // Does nothing before socket init; a JSONException from the handler reaches the caller.
        if (qaHandler != null) {
            qaHandler.sendQuestionMsg(listener, socket, templateInfo, viewer, questionContent);
        }
    }

    /**
     * 发送公聊信息
     *
     * @param chatContent 聊天内容
     */
    public void sendPublicChatMsg(String chatContent) {
        if (chatHandler != null) {
            // Uses the current socket, template and listener; no-op before socket init.
            chatHandler.sendPublicChatMsg(listener, socket, templateInfo, chatContent);
        }
    }

    /**
     * 发送私聊信息
     *
     * @param toUserId 接收者id
     * @param msg      要发送的消息
     */
    public void sendPrivateChatMsg(String toUserId, String msg) {
        if (chatHandler != null) {
            // The handler receives the viewer as sender together with the target id and text.
            chatHandler.sendPrivateChatMsg(listener,
                    socket, templateInfo,
                    viewer, toUserId, msg);
        }
    }

    /**
     * 用户点名操作
     */
    public void sendRollCall() {
        if (eventHandler != null) {
            // viewer must be set; its id and name are sent with the roll call.
            eventHandler.sendRollCall(socket, viewer.getId(), viewer.getName());
        }
    }

    /**
     * 用户投票操作, 提交单项
     *
     * @param voteOption 用户选项
     */
    public void sendVoteResult(int voteOption) {
        if (eventHandler != null) {
            // Single-option vote; the list overload below sends several options.
            eventHandler.sendVoteResult(socket, voteOption);
        }
    }

    /**
     * 用户投票操作, 多项使用
     *
     * @param voteOptions 用户选项
     */
    public void sendVoteResult(ArrayList<Integer> voteOptions) {
        if (eventHandler != null) {
            eventHandler.sendVoteResult(socket, voteOptions);
        }
    }

    /**
     * 提交问卷答案
     *
     * @param listener        提交结果监听
     * @param questionnaireid 问卷id
     * @param answer          答案内容
     */
    public void sendQuestionnaireAnswer(SocketQuestionnaireHandler.QuestionnaireListener listener, String questionnaireid, String answer) {
        if (questionnaireHandler != null) {
            // Uses the login user id and room info plus a listener passed per call, not the live
            // listener.
            questionnaireHandler.submitQuestionnaire(listener, viewer, roomInfo, preferPrimaryLine, userId, questionnaireid, answer);
        }
    }

    /**
     * 获取课外问卷
     */
    public void fetchQuestionnaire() {
        // Checks connectivity first; the result goes to the live listener set at start.
        if (appContext != null && NetworkUtils.isNetworkAvailable(appContext)) {
            if (questionnaireHandler != null) {
                questionnaireHandler.fetchQuestionnaire(listener, preferPrimaryLine, viewer);
            }
        } else {
            Log.e(TAG, "No NetWork, Can't fetch questionnaire");
        }
    }

    /**
     *  获取实时考试
     */
    public void getRealTimePractice() {
        // All four conditions must hold; otherwise nothing happens and no callback fires.
        if (appContext != null && NetworkUtils.isNetworkAvailable(appContext) && practiceHandler != null && socket != null)
            practiceHandler.getRealTimePractice(listener, socket, viewer);
    }

    /**
     * 提交课堂考试
     *
     * @param practiceId      考试Id
     * @param answerOptions   选项
     */
    public void sendPracticeAnswer(String practiceId, ArrayList<String> answerOptions) {
        // Skipped without a network or before socket init, with no callback.
        if (appContext != null && NetworkUtils.isNetworkAvailable(appContext) && practiceHandler != null) {
            practiceHandler.submitPractice(viewer, listener, practiceId, answerOptions);
        }
    }

    /**
     * 获取学生课堂统计情况
     *
     * @param practiceId 考试id
     */
    public void getPracticeStatis(String practiceId) {
        if (appContext != null && NetworkUtils.isNetworkAvailable(appContext) && practiceHandler != null) {
            // Same guards as sendPracticeAnswer; results go to the live listener.
            practiceHandler.getPracticeStatis(viewer, listener, practiceId);
        }
    }
}
