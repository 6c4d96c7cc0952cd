/*
 * Plays back a recorded room through one process-wide instance. setLoginParams stores the
 * identifiers, and startLogin sends them on a background thread and parses the session, template,
 * room, viewer and socket address, then starts a local DRM proxy before calling onLogin. start
 * needs that session: it connects the socket, then on a worker thread fetches the video address,
 * posts a PlayerMsg of type 2 on CCEventBus, and loads chat, Q&A and drawing data. The bus returns
 * that message to onPrepareSuccess, which gives the player a direct, secure or local-proxy
 * address. While a document view is enabled, a one-second Timer reads the player position and has
 * the page and draw handlers redraw the matching page and strokes; stop and onDestroy tear this
 * down.
 */
package com.bokecc.sdk.mobile.live.replay;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Surface;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.URLConstant;
import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import com.bokecc.sdk.mobile.live.eventbus.Subscribe;
import com.bokecc.sdk.mobile.live.eventbus.ThreadMode;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.message.ErrorMsg;
import com.bokecc.sdk.mobile.live.message.PlayerMsg;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.data.ReplayChatQAHandler;
import com.bokecc.sdk.mobile.live.replay.data.ReplayDrawHandler;
import com.bokecc.sdk.mobile.live.replay.data.ReplayPageInfoHandler;
import com.bokecc.sdk.mobile.live.replay.drm.DESUtil;
import com.bokecc.sdk.mobile.live.replay.drm.DWDRMServer;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLiveInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLoginInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageChange;
import com.bokecc.sdk.mobile.live.replay.pojo.Viewer;
import com.bokecc.sdk.mobile.live.socket.SocketIOHelper;
import com.bokecc.sdk.mobile.live.socket.SocketIOPool;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.util.VersionReportHelper;
import com.bokecc.sdk.mobile.live.widget.DocImageView;
import com.bokecc.sdk.mobile.live.widget.DocView;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds every piece of replay state in fields that are written by login, worker and bus threads
 * and read by the document timer, so callers must follow the order setLoginParams, startLogin,
 * then start.
 */
public class DWLiveReplay {
    /**
     * Created lazily by getInstance and set back to null by onDestroy, after which the next
     * getInstance builds and registers a new object.
     */
    private static DWLiveReplay instance = null;
    private Context appContext;
    private String roomId;
    private String userId;
    private String liveId;
    private String recordId;
    /**
     * No method here assigns it, so it stays true; it is passed to the page handler and the pusher
     * URL builder, and in prepareAndPlay it decides whether a non-empty secure address is
     * preferred.
     */
    private boolean drmEnabled = true;// 功能开关，默认开启
    /**
     * Built during login from the pusher node and session; initSocketIO opens the socket with it.
     */
    private String pusherUrl;
    private DWDRMServer drmServer;
    private DocImageView docImageView;
    /**
     * Passed as the timeout to both DWHttpRequest.retrieve calls, the login and the video info
     * request.
     */
    private int requestTimeout = 10000;
    // 租户登录状态监听
    private DWLiveReplayLoginListener loginListener;
    // 必须属性的Map
    private Map<String, String> loginParams = new HashMap<>();
    // 回放房间基本信息
    private ReplayLiveInfo replayLiveInfo;
    // 教室信息
    private RoomInfo roomInfo;
    // 观看者信息
    private Viewer viewer;
    // 模板信息
    private TemplateInfo templateInfo;
    // 业务数据的管理类
    private ReplayPageInfoHandler pageInfoHandler;
    /**
     * Both handlers are replaced with new objects on every cold start, so data from an earlier
     * playback is not reused.
     */
    private ReplayChatQAHandler chatQaHandler;
    private ReplayDrawHandler drawHandler;
    // 请求画笔策略的间隔
    private int drawRequestTime;
    // 服务器返回回放信息
    private String encryptRecordVideoId;
    /**
     * Taken from the login response; sent as recordid in the video info request and the statistics
     * map, and handed to the draw handler on each redraw.
     */
    private String encryptRecordId;
    // 回放播放器
    private DWReplayPlayer player;
    // 回放socketIo相关
    private Socket socket;
    /**
     * Stays null until a login succeeds; start returns at once while it is null.
     */
    private String sessionId;
    // 回放监听器
    private DWLiveReplayListener replayListener;
    /**
     * Only onReceiveErrorMsg reads this listener; when it is null, document errors are logged and
     * dropped.
     */
    private ReplayErrorListener errorListener;
    public void setReplayErrorListener(ReplayErrorListener listener) {
        this.errorListener = listener;
    }
    // 播放器相关
    private String playUrl;
    /**
     * Together with playUrl, cleared at the start of each parsePlayResult, so a failed request
     * leaves both null.
     */
    private String securePlayUrl;
    /**
     * A non-empty token routes playback through the local DRM proxy; parsePlayResult sets it to an
     * empty string when the response has none, so an old token never carries over.
     */
    private String pcmToken;
    private Timer timer;
    private TimerTask timerTask;
    private DocView docView;
    /**
     * Starts true and is set to true again by setReplayDocView, stop and release; nothing here
     * sets it false, so every setReplayDocView call reloads the main info.
     */
    private boolean docNeedsReload = true;
    /**
     * Position in whole seconds from the last doc sync; a smaller new position marks a backward
     * seek.
     */
    private long previousPosition = 0L;

    /**
     * Double-checked creation under the class lock; the private constructor registers the new
     * instance on the event bus.
     */
    public static DWLiveReplay getInstance() {
        if (instance == null) {
            synchronized (DWLiveReplay.class) {
                if (instance == null) {
                    instance = new DWLiveReplay();
                }
            }
        }
        return instance;
    }

    /**
     * Registration lets onPrepareSuccess and onReceiveErrorMsg receive bus messages; onDestroy
     * unregisters.
     */
    private DWLiveReplay() {
        ELog.d("DWLiveReplay", "DWLiveReplay init");
        CCEventBus.getDefault().register(this);
    }

    /**
     * A null player or doc view is skipped rather than stored, so one set earlier stays in place.
     */
    public void setReplayParams(DWLiveReplayListener replayListener, Context context, DWReplayPlayer dwPlayer, DocView docView) {
        ELog.i("DWLiveReplay", "setReplayParams");
        setReplayParams(replayListener, context);
        if (docView != null) {
            setReplayDocView(docView);
        }
        if (dwPlayer != null) {
            setReplayPlayer(dwPlayer);
        }
    }

    /**
     * The context must not be null; only its application context is kept, so an Activity passed in
     * is not held.
     */
    public void setReplayParams(DWLiveReplayListener replayLivelistener, Context context) {
        this.appContext = context.getApplicationContext();
        this.replayListener = replayLivelistener;
    }

    /**
     * A null player is stored as is and makes prepareAndPlay and the doc timer do nothing.
     */
    public void setReplayPlayer(DWReplayPlayer player) {
        this.player = player;
        if (this.player != null) {
            this.player.setFirstPlay(true);
        }
    }

    /**
     * Called before login, templateInfo is still null, so only the main info load runs; called
     * after login with the document view enabled, it also loads the dp framework into the view.
     */
    public void setReplayDocView(DocView docView) {
        ELog.i("DWLiveReplay", "setDocView...");
        this.docView = docView;
        ELog.i("DWLiveReplay", "templateInfo != null ? " + (templateInfo!=null));
        ELog.i("DWLiveReplay", "templateInfo.getPdfView()=" + (templateInfo==null?Boolean.valueOf(false):templateInfo.getPdfView()));
        ELog.i("DWLiveReplay", " docView != null ? " + (docView!=null));
        // The view is prepared only when the login template enables the document view ("1") and a
        // view was passed.
        if (templateInfo != null && "1".equals(templateInfo.getPdfView()) && docView != null) {
            docImageView = docView.getImageView();
            docImageView.setFastDoc(true);
            docNeedsReload = true;
            // Reads roomInfo, which is only set by a successful login; the templateInfo check
            // above is set in the same parse.
            initDpFramework();
        }
        if (docNeedsReload) {
            loadMainInfo(true);
        }
    }

    /**
     * 设定课件和批注的缩放类型（回放）
     */
    public void setDocScaleType(DocView.ScaleType scaleType) {
        // pageInfoHandler is created on loadMainInfo's thread, so a call made before that thread
        // runs has no effect.
        if (pageInfoHandler != null) {
            pageInfoHandler.setDocScaleType(scaleType);
        }
    }

    /**
     * 切换Doc背景颜色
     */
    public void changeDocBackgroundColor(String color) {
        if (docView != null) {
            docView.changeBackgroundColor(color);
        }
    }

    /**
     * Each call builds a new page handler on its own thread and replaces the field, which the doc
     * timer and syncDocToTime then use; a JSONException while setting parameters is only printed
     * and the main info request is skipped.
     */
    private void loadMainInfo(final boolean isFirstLoadDocView) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                pageInfoHandler = new ReplayPageInfoHandler();
                pageInfoHandler.setFirstLoadDocView(isFirstLoadDocView);
                Map<String, String> params = new HashMap<>();
                params.put("userid", userId);
                params.put("roomid", roomId);
                params.put("liveid", liveId);
                // The record id is sent only when non-empty, so a login with only a live id omits
                // the key.
                if (!TextUtils.isEmpty(recordId)) {
                    params.put("recordid", recordId);
                }
                try {
                    pageInfoHandler.setReplayParams(drmEnabled, params);
                    // The doc view is handed over under the same rule as in setReplayDocView:
                    // template document view "1" and a non-null view.
                    if (templateInfo != null && "1".equals(templateInfo.getPdfView()) && docView != null) {
                        pageInfoHandler.setDocView(docView);
                    }
                    pageInfoHandler.requestMainInfo(appContext, replayListener);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    // 初始化dp framework
    private void initDpFramework() {
        if (docView == null){
            ELog.e("DWLiveReplay", "initDpFramework failed mDocView == null? " + (docView == null));
            return;
        }

        // The room's display mode is appended to the base address, and the current time as t makes
        // each load address distinct.
        String filePath = URLConstant.BASE_DP_URL + roomInfo.getDocumentDisplayMode() + "&t=" + System.currentTimeMillis();
        docView.loadDpFramework(filePath);
    }

    /**
     * 设置登录信息
     *
     */
    public void setLoginParams(DWLiveReplayLoginListener loginListener, ReplayLoginInfo replayLoginInfo) {
        ELog.d("DWLiveReplay", "setLoginParams. SDK version:3.4.5");
        // The old parameters are cleared first, so a call with null login info leaves the map
        // empty and the previous ids in the fields unchanged.
        if (loginParams != null) {
            loginParams.clear();
        }
        if (null == replayLoginInfo){
            ELog.e("DWLiveReplay", "login info is null...");
            return;
        }
        // Empty ids are only logged; the values are still stored and sent, so the login request
        // itself reports the failure.
        if (TextUtils.isEmpty(replayLoginInfo.getRoomId()) || TextUtils.isEmpty(replayLoginInfo.getUserId())){
            ELog.e("DWLiveReplay", "roomid or userid is empty...");
        }
        if (TextUtils.isEmpty(replayLoginInfo.getLiveId()) && TextUtils.isEmpty(replayLoginInfo.getRecordId())){
            ELog.e("DWLiveReplay", "liveId and recordid is empty...");
        }
        this.loginListener = loginListener;
        this.userId = replayLoginInfo.getUserId();
        this.roomId = replayLoginInfo.getRoomId();
        this.liveId = replayLoginInfo.getLiveId();
        this.recordId = replayLoginInfo.getRecordId();
        if (loginParams == null) {
            loginParams = new HashMap<String, String>();
        }
        loginParams.put("userid", userId);
        loginParams.put("roomid", roomId);
        loginParams.put("liveid", liveId);
        loginParams.put("recordid", recordId);
        loginParams.put("viewername", replayLoginInfo.getViewerName());
        loginParams.put("viewertoken", replayLoginInfo.getViewerToken());
        // Version fields are added to the same map, so they travel in the login query string.
        VersionReportHelper.appendReplayVersionInfo(loginParams);
        // The group id is the only optional key; it is left out when empty.
        if (!TextUtils.isEmpty(replayLoginInfo.getGroupId())){
            loginParams.put("groupid", replayLoginInfo.getGroupId());
        }
    }

    /**
     * 开始登录
     */
    public void startLogin() {
        // Login runs on a new thread because it blocks on HTTP; a JSONException becomes
        // PROCESS_FAIL, a DWLiveException is passed through, and every listener call arrives on
        // this background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    requestLogin();
                } catch (JSONException e) {
                    if (loginListener != null) {
                        loginListener.onException(new DWLiveException(ErrorCode.PROCESS_FAIL, "参数错误"));
                    }
                } catch (DWLiveException e) {
                    if (loginListener != null) {
                        loginListener.onException(e);
                    }
                }
            }
        }).start();
    }

    private boolean isStopped = false;
    /**
     * 开始观看
     */
    public void start() {
        start(null);
    }
    public void start(final Surface surface) {
        // A null session means no successful login yet, and the play address could not be built
        // without it.
        if (null == sessionId ){
            // 未登录成功时 sessionId 为空，直接返回
            ELog.i(DWLiveReplay.class, "start replay, sessionId = null");
            return;
        }

        // The socket is connected before the pause check, so resuming after pause reconnects the
        // socket that pause dropped.
        initSocketIO();
        // A paused player is resumed in place; no new address is fetched and the handlers are
        // kept.
        if (player != null && player.isPaused()) {
            resume();
            return;
        }

        if (player != null && player.isPlaying()) {
            return;
        }

        // The address request runs first so parsePlayResult can give drawHandler the video
        // duration before requestChatAndDraw calls requestDraw; if it throws, chat and drawings
        // are not requested either.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    drawHandler = new ReplayDrawHandler();
                    chatQaHandler = new ReplayChatQAHandler();
                    requestPlayUrlAndPrepare();
                    requestChatAndDraw();
                } catch (JSONException e) {
                    // JSON errors map to PROCESS_FAIL and I/O errors to NETWORK_ERROR; all of them
                    // go through handleException on this worker thread.
                    handleException(new DWLiveException(ErrorCode.PROCESS_FAIL, "返回信息失败"));
                } catch (DWLiveException e) {
                    handleException(e);
                } catch (IOException e) {
                    handleException(new DWLiveException(ErrorCode.NETWORK_ERROR, "网络异常"));
                }
            }
        }).start();
    }

    // 恢复暂停的播放
    private void resume() {
        if (player != null) {
            player.start();
        }
    }

    /**
     * Disconnects the pooled socket but leaves the session and handlers, so start can resume
     * afterwards.
     */
    public void pause(){
        ELog.d("DWLiveReplay", "DWLiveReplay :call pause");
        if (player != null) {
            player.pause();
        }
        if (socket != null) {
            SocketIOPool.disConnectSocket();
        }
    }

    /**
     * Forwarded only when the document view is enabled by the template.
     */
    public void docApplyNewConfig(Configuration newConfig){
        if (docView != null && templateInfo != null && "1".equals(templateInfo.getPdfView())) {
            docView.onConfigurationChanged(newConfig);
        }
    }

    /**
     * The query string is built from loginParams as setLoginParams left them, so that method must
     * run first.
     */
    private void requestLogin() throws JSONException,DWLiveException {
        String urlValue = HttpUtil.createQueryString(loginParams);
        String loginUrl = URLConstant.URL_LOGIN + "?" + urlValue;
        ELog.d("DWLiveReplay", "start login");
        String result = DWHttpRequest.retrieve(loginUrl, requestTimeout);
        this.parseLoginResult(result);
    }

    /**
     * A null body or success false raises NETWORK_ERROR, the latter with the server's msg; a
     * missing key raises JSONException, which startLogin reports as PROCESS_FAIL.
     */
    private void parseLoginResult(String result) throws JSONException, DWLiveException{
        if (result == null) {
            ELog.e("DWLiveReplay", "login Failed");
            throw new DWLiveException(ErrorCode.NETWORK_ERROR,"网络问题");
        }
        JSONObject resultJsonObject = new JSONObject(result);
        boolean isSuccess = resultJsonObject.getBoolean("success");
        if (!isSuccess) {
            ELog.e("DWLiveReplay", "login Failed , isSuccess = false");
            throw new DWLiveException(ErrorCode.NETWORK_ERROR,resultJsonObject.getString("msg"));
        }
        JSONObject datasJsonObject = resultJsonObject.getJSONObject("datas");
        JSONObject pusherJsonObject = datasJsonObject.getJSONObject("pusherNode");
        sessionId = datasJsonObject.getString("sessionId");
        templateInfo = new TemplateInfo(datasJsonObject.getJSONObject("template"));
        encryptRecordVideoId = datasJsonObject.getJSONObject("live").getString("encryptRecordvideoId");
        encryptRecordId = datasJsonObject.getString("encryptRecordId");
        roomInfo = new RoomInfo(datasJsonObject.getJSONObject("room"));
        viewer = new Viewer(datasJsonObject.getJSONObject("viewer"));
        replayLiveInfo = new ReplayLiveInfo(datasJsonObject.getJSONObject("live"));
        // Falls back to 1 when the server gives no interval; the value reaches the draw handler in
        // parsePlayResult.
        if (datasJsonObject.has("drawRequestTime")) {
            drawRequestTime = datasJsonObject.getInt("drawRequestTime");
        } else {
            drawRequestTime = 1;
        }

        ELog.i("DWLiveReplay", "login success...");
        // The room's encryptId serves as the socket namespace.
        String nsp = datasJsonObject.getJSONObject("room").getString("encryptId");
        pusherUrl = SocketIOHelper.getReplayPusherUrl(pusherJsonObject, sessionId, drmEnabled, "primary", nsp);
        // Fit width depends on the roomInfo parsed just above: display mode 2 fits width, any
        // other mode does not.
        if (null != docView){
            docView.setDocFitWidth(isDocFitWidth());
        }

        // The DRM server is started before onLogin; prepareAndPlay later reads its port whenever
        // a pcm token is returned.
        startDrmServer();
        // 返回给SDK的外部调用者
        if (loginListener != null) {
            // onLogin runs on the login thread, so a listener that updates views must switch
            // threads itself.
            loginListener.onLogin(templateInfo);
        }
    }

    // 初始化SocketIO
    private void initSocketIO() {
        // The socket is created once and reused; later calls only reconnect it. Its listeners only
        // log.
        if (socket == null) {
            ELog.d("DWLiveReplay","start initSocketIO");
            socket = SocketIOPool.getSocketIO(pusherUrl, new IO.Options());
            if (socket != null) {
                socket.on("connect", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        ELog.i("DWLiveReplay","DWLiveReplay Socket Connected");
                    }
                });

                socket.on("disconnect", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        ELog.i("DWLiveReplay","DWLiveReplay Socket disconnect");
                    }
                });

                socket.on("reconnect", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        ELog.i("DWLiveReplay","DWLiveReplay Socket reconnect");
                    }
                });
            }
        }
        if (socket != null) {
            if (!socket.connected()) {
                socket.connect();
            }
        }
    }

    // 获取PlayUrl和准备
    private void requestPlayUrlAndPrepare() throws JSONException, IOException, DWLiveException{
        ELog.d("DWLiveReplay", "PlayUrlAndPrepare, isStop:" + isStopped);
        // A random value from 0 to 9999 is sent as rnd with each request.
        int rnd = new Random().nextInt(10000);
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("videoid", encryptRecordVideoId);
        params.put("recordid", encryptRecordId);
        params.put("rnd", rnd + "");

        String baseUrl = URLConstant.URL_GET_REPLAY_INFO;
        String urlParam = HttpUtil.createQueryString(params);

        String newUrl = baseUrl + "?" + urlParam;
        ELog.i("DWLiveReplay", "[-->start<--] get video info. url=" + newUrl);
        String result =  DWHttpRequest.retrieve(newUrl, requestTimeout);
        ELog.i("DWLiveReplay", "[-->end<--] get video info");
        parsePlayResult(result);
        // parsePlayResult throws on an empty playUrl, so this test passes whenever it is reached;
        // the type 2 message is delivered back to onPrepareSuccess on an async bus thread.
        if (playUrl != null || securePlayUrl != null) {
            ELog.i("DWLiveReplay", "send msg:PlayerMsg.START_PREPARE");
            CCEventBus.getDefault().post(new PlayerMsg(2));
        }
    }

    // 收到准备消息后设置播放地址并异步准备
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPrepareSuccess(PlayerMsg playerMsg) {
        // handleException also posts PlayerMsg, with type 1, so only type 2 starts preparation.
        if (playerMsg.getType() == 2){
            ELog.e("DWLiveReplay","onPrepareSuccess");

            prepareAndPlay();
        }
    }

    private void prepareAndPlay() {
        if (playUrl != null && player != null) {
            Map<String, String> statisticsMap = new HashMap<>();
            // User and room come from loginParams, the record from the login response.
            statisticsMap.put("userid", loginParams.get("userid"));
            statisticsMap.put("roomid", loginParams.get("roomid"));
            statisticsMap.put("recordid", encryptRecordId);
            player.initStatisticsParams(statisticsMap);

            String realPlayUrl = "";
            if (drmEnabled && !TextUtils.isEmpty(securePlayUrl)) {
                if (TextUtils.isEmpty(pcmToken)) {
                    realPlayUrl = securePlayUrl;
                } else {
                    realPlayUrl = "http://127.0.0.1:"
                            + getDrmServerPort() + "/?url="
                            + URLEncoder.encode(playUrl);
                    // The token goes into a static field that the proxy path reads, and the proxy
                    // is reset so it starts a new stream with this token.
                    DESUtil.token = pcmToken;
                    drmServer.reset();
                }
            } else {
                if (TextUtils.isEmpty(pcmToken)) {
                    realPlayUrl = playUrl;
                } else {
                    realPlayUrl = "http://127.0.0.1:"
                            + getDrmServerPort() + "/?url="
                            + URLEncoder.encode(playUrl);
                    DESUtil.token = pcmToken;
                    drmServer.reset();
                }
            }
            // The player is reset before each new data source, so a later start replaces the
            // earlier source instead of adding to it.
            player.reset();
            player.setDataSource(realPlayUrl);
            player.prepareAsync();
        }
    }

    // 请求播放地址结果分析
    private void parsePlayResult(String result) throws JSONException, IOException, DWLiveException{
        // Fails with a DWLiveException on a null body, a missing, empty or "false" isValid, an
        // empty video array, or an empty playurl; a missing isValid or video key raises
        // JSONException instead.
        ELog.i("DWLiveReplay", "PlayResult:" + result);
        playUrl = null;
        securePlayUrl = null;
        if (result == null) {
            ELog.e("DWLiveReplay", "parsePlayResult Error");
            throw new DWLiveException(ErrorCode.NETWORK_ERROR,"网络问题");
        }
        JSONObject resultJSONObject = new JSONObject(result);
        String isValid = resultJSONObject.getString("isValid");
        if (TextUtils.isEmpty(isValid)) {
            throw new DWLiveException(ErrorCode.PROCESS_FAIL, "获取播放地址失败");
        }
        if ("false".equals(isValid)) {
            throw new DWLiveException(ErrorCode.PROCESS_FAIL,"获取播放地址失败");
        }
        // Only the first entry of the video array is used.
        JSONArray videoJSONArray = resultJSONObject.getJSONArray("video");
        if (videoJSONArray == null || videoJSONArray.length() == 0) {
            throw new DWLiveException(ErrorCode.PROCESS_FAIL,"获取播放地址失败");
        }
        playUrl = videoJSONArray.getJSONObject(0).optString("playurl");
        securePlayUrl = videoJSONArray.getJSONObject(0)
                .optString("secureplayurl");
        if (videoJSONArray.getJSONObject(0).has("pcmtoken")){
            pcmToken = videoJSONArray.getJSONObject(0).optString("pcmtoken");
        }else {
            pcmToken = "";
        }
        if (videoJSONArray.getJSONObject(0).has("duration")) {
            String duration = videoJSONArray.getJSONObject(0).optString("duration");
            // A duration that is not an integer string leaves the draws unrequested; playback goes on.
            try {
                // drawHandler is set by start before this call; a duration such as "3600" is
                // passed as 3600 with the login's draw interval.
                if (drawHandler != null) drawHandler.setDrawSuggestInfo(Integer.valueOf(duration),drawRequestTime);
            } catch (NumberFormatException e) {
                ELog.e("DWLiveReplay", "duration is not an integer: " + duration);
            }
        }

        // An empty playurl fails even when secureplayurl is present, so the plain address is
        // always needed.
        if (TextUtils.isEmpty(playUrl)){
            ELog.e("DWLiveReplay", "parsePlayResult player is empty");
            throw new DWLiveException(ErrorCode.PROCESS_FAIL,"获取播放地址失败");
        }
    }

    /**
     * Starts the proxy only once per instance; a start failure is only printed and the object is
     * kept, so later port reads still go to it.
     */
    private void startDrmServer() {
        if (drmServer == null) {
            drmServer = new DWDRMServer();
            try {
                drmServer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requires drmServer, which exists from login until onDestroy sets it to null.
     */
    private int getDrmServerPort() {
        return drmServer.getPort();
    }

    /**
     * Chat and Q&A are requested only when the template enables either view, drawings always, and
     * the doc timer only with the document view; onInitFinished follows on this worker thread.
     */
    private void requestChatAndDraw() throws JSONException{
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("roomid", roomId);
        params.put("liveid", liveId);
        if (!TextUtils.isEmpty(recordId)) {
            params.put("recordid", recordId);
        }
        if ("1".equals(templateInfo.getChatView()) || "1".equals(templateInfo.getQaView())) {
            chatQaHandler.setReplayParams(params);
            chatQaHandler.requestChatQa(replayListener);
        }

        drawHandler.setReplayParams(params);
        drawHandler.requestDraw();

        // 如果不支持文档则不允许开始Timer
        if ("1".equals(templateInfo.getPdfView()) && docView != null) {
			// The page and draw state is cleared before the timer starts, so the first tick draws
			// from a clean state.
			resetDocInfo();
            startDocTimer();
        }
        if (replayListener != null) {
            replayListener.onInitFinished();
        }
    }

    public void setSpeed(float speed){
        if (player != null){
            player.setSpeed(speed);
        }
    }

    /**
     * Returns 0.0f when no player is set.
     */
    public float getSpeed(){
        if (player != null){
            return player.getSpeed(1.0f);
        }
        return 0.0f;
    }

    /**
     * Each handler is reset only if it exists.
     */
    private void resetDocInfo() throws JSONException {
        if (pageInfoHandler != null){
            pageInfoHandler.resetDocInfo();
        }

        if (drawHandler != null){
            drawHandler.resetDrawInfo();
        }
    }

    // 停掉定时器
    private synchronized void cancelDocTimer() {
        // Both the Timer and its task are dropped, so startDocTimer always builds a new Timer; a
        // cancelled java.util.Timer cannot schedule again.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    // 启动timer 1000毫秒的周期,每秒定时请求处理一次教室的SVG信息
    private synchronized  void startDocTimer() {
        // 先停止上一次timer
        cancelDocTimer();
        // 每秒定时请求处理一次教室的SVG信息
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Ticks are skipped while the player is missing, paused or stopped, or the view is
                // gone, so a paused video keeps its last drawing.
                if (player == null || !player.isPlaying() || docView == null) {
                    return;
                }

                // Milliseconds become whole seconds: 65432 becomes 65.
                long currentPosition = player.getCurrentPosition() / 1000;
                try {
                    syncDocToTime(currentPosition);
                } catch (JSONException e) {
                   e.printStackTrace();
                }
            }
        };
        if (timer == null) {
            timer = new Timer();
        }
        // First run at once, then every 1000 ms on the Timer's own thread.
        timer.schedule(timerTask, 0, 1000);
    }

    // 同步课件的SVG
    private synchronized void syncDocToTime(long time) throws JSONException{
        // Going backwards, for example from 120 to 30 seconds, clears the page and stroke state so
        // they are rebuilt for the earlier time.
        if (previousPosition > time){
            resetDocInfo();
            ELog.e("DWLiveReplay", "previousPosition > time, reset draw info");
        }

        // 更新页面信息
        if (pageInfoHandler != null && time > 0){
            pageInfoHandler.showDocDraw(time);
        }

        // 更新SVG画笔信息
        if (drawHandler != null && pageInfoHandler != null){
            // The draw handler gets the page that showDocDraw just selected, so its strokes match
            // the shown page.
            ReplayPageChange replayPageChange = (ReplayPageChange)pageInfoHandler.getCurrentPageChange();
            drawHandler.showDocDraw(docView, time, replayPageChange, encryptRecordId);
        }

        previousPosition = time;
    }

    /**
     * A null exception is ignored; otherwise the bus gets a type 1 PlayerMsg and the listener gets
     * onException, on whichever thread called here.
     */
    private void handleException(DWLiveException exception) {
        if (exception == null) {
            return;
        }
        ELog.e("DWLiveReplay", "send exception");
        CCEventBus.getDefault().post(new PlayerMsg(1));
        if (replayListener != null) {
            replayListener.onException(exception);
        }
    }

    /**
     * Stops the player without releasing it and keeps the session, socket object and DRM proxy, so
     * start can play again; only the current proxy stream is dropped and the page data cleared.
     */
    public void stop(){
        ELog.d("DWLiveReplay", "DWLiveReplay :call stop ");
        cancelDocTimer();
        // Uses the same class lock as getInstance; an exception from player.stop is logged so the
        // rest of the teardown still runs.
        synchronized (DWLiveReplay.class) {
            if (player != null) {
                try {
                    player.stop();
                } catch (Exception e) {
                    ELog.e("DWLiveReplay", e.getMessage()+"");
                }
            }
        }
        docNeedsReload = true;

        if (socket != null){
            SocketIOPool.disConnectSocket();
        }

        if (drmServer != null) {
            drmServer.disconnectCurrentStream();
        }

        if (pageInfoHandler != null) {
            pageInfoHandler.clearData();
        }
    }

    /**
     * Shared by onDestroy; it also marks the document for reload.
     */
    private void release() {
        docNeedsReload = true;
        if (drmServer != null){
            drmServer.disconnectCurrentStream();
        }

        if (pageInfoHandler != null) {
            pageInfoHandler.clearData();
        }
    }

    /**
     * Releases the player, view, handlers and proxy and clears the singleton; afterwards
     * getInstance returns a new object that needs login again.
     */
    public void onDestroy() {
        cancelDocTimer();
        // 播放器停止
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        release();
        // 释放DocView
        if (docView != null) {
            docView.release();
            docView = null;
        }
        docImageView = null;

        if (drawHandler != null){
            drawHandler.release();
        }
        replayListener = null;
        if (drmServer != null){
            drmServer.stop();
        }
        drmServer = null;
        previousPosition = 0L;
        // After this the instance no longer gets type 2 messages, so a start running at that
        // moment cannot reach prepareAndPlay.
        CCEventBus.getDefault().unregister(this);
        instance = null;
    }

    public TemplateInfo getTemplateInfo() {
        return templateInfo;
    }

    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    public Viewer getViewer() {
        return viewer;
    }

    public ReplayLiveInfo getReplayLiveInfo() {
        return replayLiveInfo;
    }

    /**
     * False while no login has supplied roomInfo.
     */
    public boolean isDocFitWidth() {
        if (roomInfo == null){
            return false;
        }
        return roomInfo.getDocumentDisplayMode() == 2;
    }

    public void recoverDoc(){}

    public void setDocTimerInterval(long timerInterval){
    }

    /**
     * Runs on the main thread; type 1 is reported as DOC_LOAD_FAILED, type 2 as
     * DOC_PAGE_INFO_FAILED, and any other type only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveErrorMsg(ErrorMsg msg) {
        ELog.e("DWLiveReplay", "onReceiveErrorMsg ,type" + msg.getType() + " msg:" + msg.getMsg());
        int type = msg.getType();
        if (this.errorListener == null){
            return;
        }
        switch (type) {
            case 1:
                this.errorListener.onError(ErrorCode.DOC_LOAD_FAILED,"DocView load framework failed");
                break;
            case 2:
                this.errorListener.onError(ErrorCode.DOC_PAGE_INFO_FAILED,"get doc page info failed");
                break;
            default:
                break;
        }
    }
}
