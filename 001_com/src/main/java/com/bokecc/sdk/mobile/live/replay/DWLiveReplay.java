/*
 * Plays back a recorded live session. A single shared engine logs in over HTTP, fetches the list
 * of video addresses and the replay metadata (chat, Q&A, drawings and document pages), then gives
 * one address to the player and keeps the document view in step with the playback time. Callers
 * must call setLoginParams and then startLogin, because start() returns early until the login
 * reply has set sessionId. start() runs requestVideoInfo and requestReplayMetas on the thread
 * pool. The video info is posted as a type-2 DWReplayMsg, whose subscriber rebuilds the player and
 * calls loadPlayUrl. A type-1 ReplayTimerMsg starts a one-second timer that feeds the current
 * second to the page and drawing handlers. Fields are shared by pool threads, the timer thread and
 * the main thread, and the stopped and starting flags decide whether late results and repeated
 * starts are ignored.
 */
package com.bokecc.sdk.mobile.live.replay;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import com.bokecc.sdk.mobile.drm.DESUtil;
import com.bokecc.sdk.mobile.drm.DRMServer;
import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.DWLiveEngine;
import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.ThreadPoolManager;
import com.bokecc.sdk.mobile.live.URLConstant;
import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import com.bokecc.sdk.mobile.live.eventbus.Subscribe;
import com.bokecc.sdk.mobile.live.eventbus.ThreadMode;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.message.CheckDocMsg;
import com.bokecc.sdk.mobile.live.message.DWReplayMsg;
import com.bokecc.sdk.mobile.live.message.ErrorMsg;
import com.bokecc.sdk.mobile.live.message.PlayMessage;
import com.bokecc.sdk.mobile.live.message.ReplayTimerMsg;
import com.bokecc.sdk.mobile.live.pojo.Marquee;
import com.bokecc.sdk.mobile.live.pojo.PracticeInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.data.ReplayChatQAHandler;
import com.bokecc.sdk.mobile.live.replay.data.ReplayDrawHandler;
import com.bokecc.sdk.mobile.live.replay.data.ReplayPageInfoHandler;
import com.bokecc.sdk.mobile.live.replay.entity.ReplayUrlInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLiveInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLoginInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageChange;
import com.bokecc.sdk.mobile.live.replay.pojo.Viewer;
import com.bokecc.sdk.mobile.live.socket.SocketIOHelper;
import com.bokecc.sdk.mobile.live.socket.SocketIOPool;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.util.NetworkUtils;
import com.bokecc.sdk.mobile.live.util.VersionReportHelper;
import com.bokecc.sdk.mobile.live.widget.DocImageView;
import com.bokecc.sdk.mobile.live.widget.DocView;
import com.bokecc.socket.client.IO;
import com.bokecc.socket.client.Socket;
import com.bokecc.socket.emitter.Emitter;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回放引擎
 */
public class DWLiveReplay {
    private static final String TAG = "DWLiveReplay";
    /**
     * Holds the one shared engine; onDestroy sets it back to null, so the next getInstance builds
     * and registers a new one.
     */
    private static DWLiveReplay instance = null;
    private Context context;
    /**
     * Query parameters for the login request, filled by setLoginParams and turned into the login
     * URL's query string by login().
     */
    private Map<String, String> loginParams = new HashMap<>();
    private DWLiveReplayLoginListener loginListener;
    private DWLiveReplayListener replayListener;
    private ReplayErrorListener errorListener;
    /**
     * Timeout in milliseconds passed to DWHttpRequest.retrieve for the login and video-info
     * requests.
     */
    private int timeout = 10000;// 请求结果超时时间设置
    private DWReplayPlayer player;// 回放播放器
    private DocView docView;
    private DocImageView docImageView;
    // 文档监听handler
    private ReplayPageInfoHandler pageInfoHandler;
    private ReplayDrawHandler drawHandler;
    private ReplayChatQAHandler chatQaHandler;
    // 文档是否需要加载
    private boolean pendingDocLoad = true;
    /**
     * Local decoding server, created once by startDrmServer after a login that has a login
     * listener; loadPlayUrl sends the stream through its localhost port when the address info
     * carries a pcm token.
     */
    private DRMServer drmServer;
    /**
     * Chooses which address list, secure or non-secure, lineIndex counts against in loadPlayUrl,
     * parsePlayResult and changeLineWithNum.
     */
    private boolean useSecureUrls = true;
    private String userId;
    /**
     * Encrypted record id from the login reply; it is used in the video-info query, the statistics
     * parameters and each drawing update.
     */
    private String encryptRecordId;
    private String encryptVideoId;
    private String recordId;
    private String liveId;
    private String sessionId;
    private String roomId;
    /**
     * Push-server address built during login parsing; connectSocket opens the socket against it.
     */
    private String pusherUrl;
    /**
     * Value of the optional "fileProcess" login field; when it is empty or "0", the document URL
     * carries only waterMark=0.
     */
    private String waterMark;
    private RoomInfo roomInfo;
    private ReplayLiveInfo liveInfo;
    private TemplateInfo templateInfo;
    private Viewer viewer;
    private Socket socket;
    private Timer positionTimer;
    private TimerTask positionTask;
    private ReplayUrlInfo urlInfo;
    /**
     * Set while start()'s background preparation runs, so a second start() call returns at once;
     * it is volatile because a pool thread clears it and the caller's thread reads it.
     */
    volatile boolean starting = false;
    // 回放是否已被停止
    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Last second pushed to the document; a smaller new second means playback jumped backwards,
     * and the document state is reset.
     */
    private long previousPosition = 0;
    /**
     * Resume position handed to setPlayPosition after the player is rebuilt; changeLineWithNum
     * fills it from getCurrentPosition, which the timer divides by 1000 to get seconds.
     */
    private long lastPosition = 0;
    /**
     * Checked at the start of each timer tick, so a tick already running when the timer is
     * cancelled does nothing.
     */
    private AtomicBoolean timerCancelled = new AtomicBoolean(false);
    /**
     * Read by changeLineWithNum, which refuses a change when 3000 ms or less have passed since
     * this timestamp.
     */
    private long lastLineChangeTime = 0;


    /**
     * Index into the current address list; loadPlayUrl wraps it to 0 when a retry moves it past
     * the end, and changeLineWithNum sets it directly.
     */
    private int lineIndex = 0;
    /**
     * Drawing request setting from the login reply, 1 when the field is absent; it is passed with
     * the video duration to the drawing handler.
     */
    private int drawRequestTime;

    /**
     * Builds the engine lazily under the class lock; the second null check stops two threads that
     * both saw null from each building their own engine.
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

    private DWLiveReplay() {
        ELog.d(TAG, "DWLiveReplay init");
        CCEventBus.getDefault().register(this);
    }

    // 获取文档所需信息,显示文档..
    private void loadPageInfo(final boolean firstLoadDocView) {
        // Runs on a pool thread and replaces pageInfoHandler with a new handler on each call, so
        // the position timer reads from whichever handler was created last.
        ThreadPoolManager.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                pageInfoHandler = new ReplayPageInfoHandler();
                pageInfoHandler.setFirstLoadDocView(firstLoadDocView);
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userId); // 用户id
                params.put("roomid", roomId); // 房间号
                params.put("liveid", liveId); // 直播id
                // The record id is optional here and is sent only when non-empty.
                if (!TextUtils.isEmpty(recordId)) { // 非必填参数
                    params.put("recordid", recordId); // 回放id
                }
                try {
                    pageInfoHandler.setReplayParams(useSecureUrls, params);
                    // The document view is attached only when the template's pdf view flag is "1";
                    // otherwise the handler requests page info without a view.
                    if (templateInfo != null) {
                        if ("1".equals(templateInfo.getPdfView()) && docView != null) {
                            pageInfoHandler.setDocView(docView);
                        }
                    }
                    pageInfoHandler.requestMainInfo(context, replayListener);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Removes the finished task from the pool manager; the other pool tasks in this
                // class end the same way.
                ThreadPoolManager.getInstance().cancel(this);
            }

        });
    }

    /**
     * 初始化文档
     */
    private void initDpFramework() {
        // Called from setReplayDocView only after login has set templateInfo; roomInfo is set in
        // the same login parse and is read next.
        if (docView == null) {
            ELog.e(TAG, "initDpFramework failed" + " mDocView == null? " + (docView == null));
            return;
        }
        // The URL is the base address, then the room's display mode, then a timestamp; for display
        // mode 2 it reads base + "2&t=" + the current milliseconds, so each load differs.
        StringBuilder urlBuilder = new StringBuilder(URLConstant.BASE_DP_URL + roomInfo.getDocumentDisplayMode()
                + "&t=" + System.currentTimeMillis());
        if (TextUtils.isEmpty(waterMark) || waterMark.equals("0")) {
            urlBuilder.append("&waterMark=0");
        } else {
            // A real watermark value adds the session token, a fixed type of 2, and the room,
            // account and record ids for the document service.
            urlBuilder.append("&waterMark=").append(waterMark).append("&token=")
                    .append(sessionId).append("&type=2").append("&roomId=").append(roomId)
                    .append("&acountId=").append(userId).append("&recordId=").append(recordId);
        }
        String url = urlBuilder.toString();
        Log.d("dds_test", url);
        // Loads the framework page first, then applies fit-width, which is true only for display
        // mode 2.
        docView.loadDpFramework(url);
        docView.setDocFitWidth(isDocFitWidth());
    }

    // 登陆操作
    private void login() throws JSONException, DWLiveException {
        // Blocking HTTP request on the calling thread; startLogin runs this on the pool.
        String urlParam = HttpUtil.createQueryString(loginParams);
        String url = URLConstant.URL_LOGIN + "?" + urlParam;
        ELog.d(TAG, "start login");
        // retrieve may return null, and parseLoginResult treats null as a login failure.
        String PlayhbackDataInfo = DWHttpRequest.retrieve(url, timeout);
        parseLoginResult(PlayhbackDataInfo);
    }

    // 解析登陆结果
    private void parseLoginResult(String result) throws JSONException, DWLiveException {
        // A null reply throws LOGIN_FAILED. A false "success" throws LOGIN_FAILED with the
        // server's "msg". A missing required key throws JSONException, which startLogin turns into
        // LOGIN_FAILED.
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean("success")) {
                    JSONObject dataOjbect = jsonObject.getJSONObject("datas");
                    JSONObject doctemplateOjbect = dataOjbect.getJSONObject("pusherNode");
                    // "fileProcess" is optional; when it is absent, waterMark keeps its earlier
                    // value.
                    if (dataOjbect.has("fileProcess"))
                        waterMark = dataOjbect.getString("fileProcess");
                    sessionId = dataOjbect.getString("sessionId");
                    templateInfo = new TemplateInfo(dataOjbect.getJSONObject("template"));
                    JSONObject liveOjbect = dataOjbect.getJSONObject("live");
                    encryptVideoId = liveOjbect.getString("encryptRecordvideoId");
                    encryptRecordId = dataOjbect.getString("encryptRecordId");
                    roomInfo = new RoomInfo(dataOjbect.getJSONObject("room"));
                    viewer = new Viewer(dataOjbect.getJSONObject("viewer"));
                    liveInfo = new ReplayLiveInfo(dataOjbect.getJSONObject("live"));
                    // Defaults to 1 when the reply has no drawRequestTime.
                    if (dataOjbect.has("drawRequestTime")) {
                        drawRequestTime = dataOjbect.getInt("drawRequestTime");
                    } else {
                        drawRequestTime = 1;
                    }
                    ELog.i(TAG, "login success...");
                    // This local roomId hides the field. The push URL uses the room's encrypted
                    // id, while the roomId field keeps the value the caller gave.
                    String roomId = dataOjbect.getJSONObject("room").getString("encryptId");
                    // Builds the push-server address from the pusherNode object, the session id
                    // and the "primary" node choice.
                    pusherUrl = SocketIOHelper.getReplayPusherUrl(doctemplateOjbect, sessionId, useSecureUrls, "primary", roomId);
                    if (docView != null) {
                        docView.setDocFitWidth(isDocFitWidth());
                    }
                    // The DRM server start, the default marquee and the onLogin callbacks all
                    // happen only when a login listener is set.
                    if (loginListener != null) {
                        startDrmServer();
                        // When the room has the marquee turned on (1) but the viewer has none, a
                        // built-in text marquee showing the viewer's name is set, moving through
                        // fixed positions at half opacity.
                        if (roomInfo.getOpenMarquee() == 1 && viewer.getMarquee() == null) {
                            String demo = "{\"loop\":-1,\"type\":\"text\",\"text\":{\"content\":" + viewer.getName() + ",\"font_size\":20,\"color\":\"0xffffff\"},\"action\":[{\"duration\":4,\"start\":{\"xpos\":0.3,\"ypos\":0,\"alpha\":0.5},\"end\":{\"xpos\":0,\"ypos\":0.4,\"alpha\":0.5}},{\"duration\":16,\"start\":{\"xpos\":0,\"ypos\":0.4,\"alpha\":0.5},\"end\":{\"xpos\":0.8,\"ypos\":1,\"alpha\":0.5}},{\"duration\":4,\"start\":{\"xpos\":0.8,\"ypos\":1,\"alpha\":0.5},\"end\":{\"xpos\":1,\"ypos\":0.8,\"alpha\":0.5}},{\"duration\":16,\"start\":{\"xpos\":1,\"ypos\":0.8,\"alpha\":0.5},\"end\":{\"xpos\":0,\"ypos\":0.2,\"alpha\":0.5}},{\"duration\":4,\"start\":{\"xpos\":0,\"ypos\":0.2,\"alpha\":0.5},\"end\":{\"xpos\":0.2,\"ypos\":0,\"alpha\":0.5}},{\"duration\":12,\"start\":{\"xpos\":0.2,\"ypos\":0,\"alpha\":0.5},\"end\":{\"xpos\":1,\"ypos\":0.6,\"alpha\":0.5}},{\"duration\":8,\"start\":{\"xpos\":1,\"ypos\":0.6,\"alpha\":0.5},\"end\":{\"xpos\":0.4,\"ypos\":1,\"alpha\":0.5}},{\"duration\":8,\"start\":{\"xpos\":0.4,\"ypos\":1,\"alpha\":0.5},\"end\":{\"xpos\":0,\"ypos\":0.7,\"alpha\":0.5}},{\"duration\":16,\"start\":{\"xpos\":0,\"ypos\":0.7,\"alpha\":0.5},\"end\":{\"xpos\":1,\"ypos\":0.3,\"alpha\":0.5}},{\"duration\":8,\"start\":{\"xpos\":1,\"ypos\":0.3,\"alpha\":0.5},\"end\":{\"xpos\":0.3,\"ypos\":0,\"alpha\":0.5}}]}";
                            viewer.setMarquee(new Marquee(demo));
                        }
                        // Calls all three onLogin overloads in turn, each with more data, so a
                        // listener may receive the login more than once.
                        loginListener.onLogin(templateInfo);
                        loginListener.onLogin(templateInfo, viewer.getMarquee());
                        loginListener.onLogin(templateInfo, viewer);
                    }
                } else {
                    ELog.e(TAG, "login Failed , " + "isSuccess = false");
                    throw new DWLiveException(ErrorCode.LOGIN_FAILED, jsonObject.getString("msg"));
                }
            } catch (NullPointerException e) {
                ELog.e(TAG, "房间号 = " + DWLiveReplay.getInstance().getRoomInfo().getId() + "用户id = "
                        + DWLiveReplay.getInstance().userId + "服务器返回的数据 = " + result + "\n" + e.toString());
                throw new DWLiveException(ErrorCode.NETWORK_ERROR, "登陆失败");
            }
        } else {
            ELog.e(TAG, "login Failed");
            throw new DWLiveException(ErrorCode.LOGIN_FAILED, "登陆失败");
        }
    }

    // 获得回放视频相关信息
    private void requestVideoInfo() {
        // Adds a random rnd value from 0 to 9999 to the query.
        int rnd = new Random().nextInt(10000);
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", userId);
        params.put("videoid", encryptVideoId);
        params.put("recordid", encryptRecordId);
        params.put("rnd", rnd + "");
        String urlParam = HttpUtil.createQueryString(params);
        String url = URLConstant.URL_GET_REPLAY_INFO + "?" + urlParam;
        ELog.i(TAG, "[-->start<--] get video info. url=" + url);
        String result = DWHttpRequest.retrieve(url, timeout);
        // When stop() ran while the request was in flight, the reply is dropped: it is not parsed,
        // no DWReplayMsg is posted, and the player is not started.
        if (stopped.get()) {
            ELog.e(TAG, "getVideoInfo：当前回放已经被stop,该次请求作废");
            return;
        }
        parsePlayResult(result);
        // The type-2 message reaches onPrepareSuccess on the main thread, which rebuilds the
        // player and calls loadPlayUrl(false).
        CCEventBus.getDefault().post(new DWReplayMsg(2, result));
        ELog.i(TAG, "[-->end<--] get video info");
    }

    // 获取回放播放地址
    private void loadPlayUrl(boolean isRetry) {
        // 统计时所需参数
        Map<String, String> tparams = new HashMap<String, String>();
        // Statistics parameters reuse the caller's user and room ids with the encrypted record id.
        tparams.put("userid", loginParams.get("userid"));
        tparams.put("roomid", loginParams.get("roomid"));
        tparams.put("recordid", encryptRecordId);
        player.initStatisticsParams(tparams);

        // A retry moves to the next line and wraps to 0 after the last; with 3 secure addresses
        // and lineIndex 2, it becomes 3, which is more than 2, so it is reset to 0.
        if (isRetry) {
            lineIndex++;
            if (useSecureUrls) {
                if (lineIndex > urlInfo.secureUrls.size() - 1) {
                    lineIndex = 0;
                }
            } else {
                if (lineIndex > urlInfo.noSecureUrls.size() - 1) {
                    lineIndex = 0;
                }
            }
        }

        String uri = "";
        // The secure list is used only when secure mode is on, the list is non-empty and the entry
        // at lineIndex is non-empty; otherwise the non-secure entry at lineIndex is used.
        if (useSecureUrls && urlInfo.secureUrls.size() > 0 &&
                !TextUtils.isEmpty(urlInfo.secureUrls.get(lineIndex))) {
            if (TextUtils.isEmpty(urlInfo.getPcmToken())) {
                uri = urlInfo.secureUrls.get(lineIndex);
            } else {
                // With a pcm token, the player gets a localhost URL on the DRM server's port, with
                // the non-secure address URL-encoded as the url parameter; the token goes into
                // DESUtil's static field and the server is reset before playback.
                uri = "http://127.0.0.1:" + getDrmPort() + "/?url=" + URLEncoder.encode(urlInfo.noSecureUrls.get(lineIndex));
                DESUtil.token = urlInfo.getPcmToken();
                drmServer.reset();
            }
        } else {
            if (TextUtils.isEmpty(urlInfo.getPcmToken())) {
                uri = urlInfo.noSecureUrls.get(lineIndex);
            } else {
                uri = "http://127.0.0.1:" + getDrmPort() + "/?url=" + URLEncoder.encode(urlInfo.noSecureUrls.get(lineIndex));
                DESUtil.token = urlInfo.getPcmToken();
                drmServer.reset();
            }
        }
        player.setPlayUrl(uri); // 设置播放地址
        // A retry calls reStart on the rebuilt player; a first load calls start.
        if (isRetry) {
            player.reStart();// 重读
        } else {
            player.start();// 开始播放
        }
    }

    // 解析回放地址信息
    private void parsePlayResult(String result) {
        ELog.i(TAG, "PlayResult:" + result);
        if (result == null) {
            ELog.e(TAG, "parsePlayResult Error");
            notifyException(new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取回放地址失败"));
        }
        try {
            // "isValid" must be present as a string; when it is empty or "false",
            // GET_PLAY_URL_FAILED is reported to the replay listener.
            JSONObject jsonObject = new JSONObject(result);
            String isValid = jsonObject.getString("isValid");
            if (TextUtils.isEmpty(isValid) || "false".equals(isValid)) {
                notifyException(new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败"));
            } else {
                JSONArray playinfoOjbects = jsonObject.getJSONArray("video");
                if (playinfoOjbects != null && playinfoOjbects.length() != 0) {
                    // Only the first entry of the "video" array is used; an empty array reports
                    // GET_PLAY_URL_FAILED.
                    urlInfo = new ReplayUrlInfo(playinfoOjbects.getJSONObject(0));
                    if (playinfoOjbects.getJSONObject(0).has("pcmtoken"))
                        urlInfo.setPcmToken(playinfoOjbects.getJSONObject(0).optString("pcmtoken"));
                    // Tells the listener how many lines are available, counted from the list that
                    // matches useSecureUrls.
                    if (replayListener != null) {
                        if (useSecureUrls) {
                            replayListener.numberOfReceivedLines(urlInfo.secureUrls.size());
                        } else {
                            replayListener.numberOfReceivedLines(urlInfo.noSecureUrls.size());
                        }
                    }
                    // The optional duration string is parsed with Integer.valueOf, which throws
                    // NumberFormatException for non-numeric text; this method does not catch that
                    // exception.
                    if (playinfoOjbects.getJSONObject(0).has("duration")) {
                        String duration = playinfoOjbects.getJSONObject(0).optString("duration");
                        if (drawHandler != null) {
                            drawHandler.setDrawSuggestInfo(Integer.valueOf(duration), drawRequestTime);
                        }
                    }
                    // The current line's non-secure address must be non-empty; otherwise
                    // GET_PLAY_URL_FAILED is reported.
                    if (TextUtils.isEmpty(urlInfo.noSecureUrls.get(lineIndex))) {
                        ELog.e(TAG, "parsePlayResult player is empty");
                        notifyException(new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败"));
                    }
                } else {
                    notifyException(new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败"));
                }
            }
        } catch (JSONException e) {
            notifyException(new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败"));
        } catch (NullPointerException e) {
            ELog.e(TAG, "房间号 = " + DWLiveReplay.getInstance().getRoomInfo().getId() + "用户id = "
                    + DWLiveReplay.getInstance().userId + "服务器返回的数据 = " + result + "\n" + e.toString());
            notifyException(new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败"));
        }
    }

    // 连接SOCKET
    private void connectSocket() {
        // The socket is taken from SocketIOPool once and kept; its connect, disconnect and
        // reconnect listeners only log.
        if (socket == null) {
            ELog.d(TAG, "start initSocketIO");
            socket = SocketIOPool.getSocketIO(pusherUrl, new IO.Options());
            if (socket != null) {
                socket.on("connect", new Emitter.Listener() {
                    public void call(Object... args) {
                        ELog.i(TAG, TAG + " Socket Connected");
                    }
                });
                socket.on("disconnect", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        ELog.i(TAG, TAG + " Socket disconnect");

                    }
                });
                socket.on("reconnect", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        ELog.i(TAG, TAG + " Socket reconnect");
                    }
                });
            }
        }
        // Connects only when not already connected; start and resume call this, while pause and
        // stop disconnect through SocketIOPool.
        if (socket != null) {
            if (!socket.connected()) {
                socket.connect();
            }
        }
    }

    /**
     * 启动解码服务
     */
    private void startDrmServer() {
        // Creates and starts the server only once. A failed start is only printed, and the field
        // still keeps the server object.
        if (drmServer == null) {
            drmServer = new DRMServer();
            try {
                drmServer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取解码服务端口号
     */
    private int getDrmPort() {
        // Requires drmServer to be set, which parseLoginResult does only when a login listener is
        // present.
        return drmServer.getPort();
    }

    // 获得聊天、答疑、文档信息
    private void requestReplayMetas() throws JSONException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", userId); // 用户id
        params.put("roomid", roomId); // 房间号
        params.put("liveid", liveId); // 直播id
        if (!TextUtils.isEmpty(recordId)) { // 非必填参数
            params.put("recordid", recordId); // 回放id
        }
        // Chat and Q&A are requested only when either template flag is "1"; a DWLiveException from
        // that request goes to the listener, and the drawing request still runs.
        if ("1".equals(templateInfo.getChatView()) || "1".equals(templateInfo.getQaView())) {
            chatQaHandler.setReplayParams(params);
            try {
                chatQaHandler.requestChatQa(replayListener);
            } catch (DWLiveException e) {
                notifyException(e);
            }
        }
        ELog.i(TAG, "getReplayMetas");
        // Drawings are always requested; start()'s task creates drawHandler just before calling
        // this method.
        drawHandler.setReplayParams(params);
        drawHandler.requestDraw();
        // With a pdf view and a document view, the page state is reset and a type-1 timer message
        // is posted, so onReceiveTimerMsg starts the position timer on the main thread.
        if ("1".equals(templateInfo.getPdfView()) && docView != null) {
            resetDocInfo();
            CCEventBus.getDefault().post(new ReplayTimerMsg(1));
        }
        // onInitFinished fires after all metadata requests here have returned or failed.
        if (replayListener != null) {
            replayListener.onInitFinished();
        }
    }

    // 重置Pageview数据
    private void resetDocInfo() {
        if (pageInfoHandler != null) {
            pageInfoHandler.resetDocInfo();
        }
    }

    // 取消定时器
    private void cancelPositionTimer() {
        // The flag is set before the timer is cancelled, so a tick already running sees it and
        // returns without touching the document.
        timerCancelled.set(true);
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
        if (positionTask != null) {
            positionTask.cancel();
            positionTask = null;
        }
    }

    // 播放进度定时器
    private void startPositionTimer() {
        // Any earlier timer is cancelled first, so only one timer feeds the document at a time.
        cancelPositionTimer();
        positionTimer = new Timer();
        positionTask = new TimerTask() {
            @Override
            public void run() {
                if (timerCancelled.get()) {// 防止在cancel后，当前循环还没执行完
                    return;
                }
                // A tick is skipped when there is no player, the player is paused, or there is no
                // document view; the timer itself keeps running.
                if (player == null || !player.isPlaying() || docView == null) {
                    return;
                }
                // Milliseconds become whole seconds; 65432 ms gives 65.
                long time = player.getCurrentPosition() / 1000;
                try {
                    showPlaybackPosition(time);
                } catch (JSONException e) {
                    ELog.e(TAG, "startPlayTimer" + e.toString());
                }
            }
        };
        // First run after 100 ms, then once every 1000 ms.
        positionTimer.schedule(positionTask, 100, 1000);
        // The flag is cleared after scheduling; the first tick comes 100 ms later, so it sees the
        // cleared flag.
        timerCancelled.set(false);
    }

    /**
     * 定时推动文档数据更新
     *
     * @param time 视频的播放时间
     */
    private synchronized void showPlaybackPosition(long time) throws JSONException {
        // Playback jumped backwards, for example from a previous 120 to 30, so the page state is
        // rebuilt before the new second is applied. The method is synchronized because the timer
        // thread calls it.
        if (previousPosition > time) {
            // 重置文档
            resetDocInfo();
            ELog.e(TAG, "previousPosition > time, reset draw info");
        }
        // Page changes are pushed only for seconds above 0.
        if (pageInfoHandler != null && time > 0) {
            pageInfoHandler.showDocDraw(time);
        }
        // Drawings need both handlers; the page change that is current now is passed so that
        // drawings line up with the shown page.
        if (drawHandler != null) {
            if (pageInfoHandler != null) {
                ReplayPageChange replayPageChange = (ReplayPageChange) pageInfoHandler.getCurrentPageChange();
                drawHandler.showDocDraw(docView, time, replayPageChange, encryptRecordId);
            }
        }
        previousPosition = time;
    }

    // 错误回调
    private void notifyException(DWLiveException exception) {
        // Errors are dropped when no listener is set, which is the case after onDestroy.
        if (replayListener != null) {
            replayListener.onException(exception);
        }
    }

    // 清空数据
    private void clearDocData() {
        // Marks the document for reloading, so the next setReplayDocView requests page info again.
        pendingDocLoad = true;
        if (drmServer != null) {
            drmServer.disconnectCurrentStream();
        }
        if (pageInfoHandler != null) {
            pageInfoHandler.clearData();
        }
    }

    /**
     * 错误监听
     */
    public void setReplayErrorListener(ReplayErrorListener listener) {
        // Receives document errors routed through onReceiveErrorMsg; other errors go to the replay
        // listener.
        errorListener = listener;
    }

    /**
     * 设置播放器信息
     *
     * @param replayListener 回放事件监听器
     * @param context        上下文对象
     * @param player         回放播放器
     * @param docView        文档视图
     */
    public void setReplayParams(DWLiveReplayListener replayListener, Context context,
                                DWReplayPlayer player, DocView docView) {
        // Sets the listener and context first, then the document view, then the player; a null
        // view or player leaves the one set earlier in place.
        ELog.i(TAG, "setReplayParams");
        setReplayParams(replayListener, context.getApplicationContext());
        if (docView != null) {
            setReplayDocView(docView);
        }
        if (player != null) {
            setReplayPlayer(player);
        }
    }

    /**
     * 设置播放器信息
     *
     * @param replayListener 回放事件监听器
     * @param context        上下文对象
     */
    public void setReplayParams(DWLiveReplayListener replayListener, Context context) {
        // Keeps the application context rather than the given one, so the long-lived singleton
        // does not hold a shorter-lived context.
        this.context = context.getApplicationContext();
        this.replayListener = replayListener;
    }

    /**
     * 设置播放器
     */
    public void setReplayPlayer(DWReplayPlayer player) {
        this.player = player;
        if (player != null) {
            // Marks the player's next start as a first play.
            player.setFirstPlay(true);
        }
    }

    /**
     * 设置文档视图
     *
     * @param docView 文档视图
     */
    public void setReplayDocView(DocView docView) {
        ELog.i(TAG, "setDocView...");
        this.docView = docView;
        ELog.i(TAG, "templateInfo != null ? " + (templateInfo != null));
        ELog.i(TAG, "templateInfo.getPdfView()=" + (templateInfo == null ? false : templateInfo.getPdfView()));
        ELog.i(TAG, " docView != null ? " + (docView != null));
        // The fast document path runs only after login has set the template and only when its pdf
        // view flag is "1": the image view is hidden and the framework page is loaded.
        if (templateInfo != null && "1".equals(templateInfo.getPdfView()) && docView != null) {
            docImageView = docView.getImageView();
            docImageView.setFastDoc(true);
            ((ImageView) docImageView).setVisibility(View.GONE);
            pendingDocLoad = true;
            initDpFramework();
        }
        // Page info is loaded whenever pendingDocLoad is true; it starts true and stop and
        // clearDocData set it true again.
        if (pendingDocLoad) {
            loadPageInfo(true);
        }
    }

    /**
     * 设置文档显示方式
     *
     * @param scaleType 显示方式枚举值 @see DocView.ScaleType
     */
    public void setDocScaleType(DocView.ScaleType scaleType) {
        // Has no effect until loadPageInfo has created a page-info handler.
        if (pageInfoHandler != null) {
            pageInfoHandler.setDocScaleType(scaleType);
        }
    }

    /**
     * 重置背景颜色
     */
    public void changeDocBackgroundColor(String color) {
        if (docView != null) {
            docView.changeBackgroundColor(color);
        }
    }

    /**
     * 设置登陆回放所需信息
     *
     * @param listener 登陆监听器
     * @param info     登陆对象
     */
    public void setLoginParams(DWLiveReplayLoginListener listener, ReplayLoginInfo info) {
        ELog.d(TAG, "setLoginParams. SDK version:3.8.0");
        // Earlier parameters are cleared first; a null info returns with the parameters empty and
        // the listener unchanged.
        if (loginParams != null) {
            loginParams.clear();
        }
        if (info == null) {
            ELog.e(TAG, "login info is null...");
            return;
        }
        // Empty room or user ids, or missing live and record ids, are only logged; the values are
        // stored and login still goes ahead.
        if (TextUtils.isEmpty(info.getRoomId()) || TextUtils.isEmpty(info.getUserId())) {
            ELog.e(TAG, "roomid or userid is empty...");
        }
        if (TextUtils.isEmpty(info.getLiveId()) && TextUtils.isEmpty(info.getRecordId())) {
            ELog.e(TAG, "liveId and recordid is empty...");
        }
        this.loginListener = listener;
        userId = info.getUserId();
        roomId = info.getRoomId();
        liveId = info.getLiveId();
        recordId = info.getRecordId();
        if (loginParams == null) {
            loginParams = new HashMap<>();
        }
        // liveid and recordid are put even when null, and createQueryString decides how such
        // entries appear.
        loginParams.put("userid", userId);
        loginParams.put("roomid", roomId);
        loginParams.put("liveid", liveId);
        loginParams.put("recordid", recordId);
        loginParams.put("viewername", info.getViewerName());
        loginParams.put("viewertoken", info.getViewerToken());
        VersionReportHelper.appendReplayVersionInfo(loginParams);
        // The group id is sent only when non-empty.
        if (!TextUtils.isEmpty(info.getGroupId())) loginParams.put("groupid", info.getGroupId());
    }

    /**
     * 登陆操作
     */
    public void startLogin() {
        // Runs login on a pool thread. A JSONException becomes LOGIN_FAILED and a DWLiveException
        // is passed through; without a login listener, both failures go unreported.
        ThreadPoolManager.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    login();
                } catch (JSONException e) {
                    if (loginListener != null) {
                        loginListener.onException(new DWLiveException(ErrorCode.LOGIN_FAILED, "登陆失败"));
                    }
                } catch (DWLiveException e) {
                    if (loginListener != null) {
                        loginListener.onException(e);
                    }
                }
                ThreadPoolManager.getInstance().cancel(this);
            }
        });
    }

    /**
     * @deprecated 请使用无参数的start方法
     */
    @Deprecated
    public void start(Surface surface) {
        // The surface is ignored; the call behaves exactly like start().
        start();
    }

    /**
     * 获取回放视频信息,并在完成获取后开始准备播放
     */
    public void start() {
        // stopped is cleared before the guards below, so it is false again even when this call
        // returns early.
        stopped.set(false);
        if (starting) return;
        // A null sessionId means no login has succeeded yet, so nothing is prepared.
        if (sessionId == null) {
            ELog.e(TAG, "start replay, sessionId = null");
            return;
        }
        if (player != null && player.isPlaying()) {
            return;
        }
        ELog.i(TAG, "...dwLiveReplay#start...");
        // The socket is connected before both the resume branch and the prepare branch.
        connectSocket();
        // From a paused state, the position timer is restarted and the player resumes; no
        // addresses or metadata are fetched again.
        if (player != null && player.isInPausedState()) {
            CCEventBus.getDefault().post(new ReplayTimerMsg(1));
            resume();
        } else {// 准备播放阶段
            starting = true;
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each fresh preparation creates new drawing and chat handlers before any
                        // request uses them.
                        drawHandler = new ReplayDrawHandler();
                        chatQaHandler = new ReplayChatQAHandler();
                        requestVideoInfo(); // 获取视频信息
                        requestReplayMetas();// 获取回放元数据信息
                        starting = false;
                    } catch (Exception e) {// 防止各种解析错误
                        starting = false;
                        notifyException(new DWLiveException(ErrorCode.PROCESS_FAIL, "返回信息失败"));
                    }
                    starting = false;
                    ThreadPoolManager.getInstance().cancel(this);
                }
            });
        }
    }

    /** 唤醒暂停
     */
    public void resume() {
        ELog.d(TAG, TAG + " :call resume");
        // Acts only when the player is paused, and reconnects the socket before resuming.
        if (player != null && player.isInPausedState()) {
            connectSocket();
            player.resume();
        }
    }

    /** 暂停播放
     */
    public void pause() {
        ELog.d(TAG, TAG + " :call pause");
        if (player != null) {
            player.pause();
        }
        // Pausing also drops the socket; resume or start connects it again.
        if (socket != null) {
            SocketIOPool.disConnectSocket();
        }
    }

    /**
     * 停止回放
     */
    public void stop() {
        ELog.d(TAG, TAG + " :call stop ");
        // stopped is set before the player stops, so a requestVideoInfo or onPrepareSuccess still
        // in flight drops its result.
        stopped.set(true);
        // The player is stopped under the class lock.
        synchronized (DWLiveReplay.class) {
            if (player != null) {
                player.stop();
            }
        }
        // The position timer, the socket, the DRM stream and the page data are all shut down,
        // while the handlers and login data are kept for a later start().
        cancelPositionTimer();
        pendingDocLoad = true;
        if (socket != null) {
            SocketIOPool.disConnectSocket();
        }
        if (drmServer != null) {
            drmServer.disconnectCurrentStream();
        }
        if (pageInfoHandler != null) {
            pageInfoHandler.clearData();
        }
    }

    // 重试回放，可选择重新获取播放地址
    public void retryReplay(long position, boolean isChangeNewStream) {
        // Without a network connection, only a type-2 PlayMessage is posted and nothing else
        // changes.
        if (!NetworkUtils.isNetworkAvailable(DWLiveEngine.getInstance().getContext())) {
            CCEventBus.getDefault().post(new PlayMessage(2));
            return;
        }
        ELog.i(TAG, "...retryReplay...: pos=" + position + " updateStream =" + isChangeNewStream);
        // The position is stored first so that both paths below resume from it.
        setLastPosition(position);
        // Fetching a new stream repeats requestVideoInfo; its DWReplayMsg then leads
        // onPrepareSuccess to rebuild the player at lastPosition and call loadPlayUrl(false),
        // which does not advance lineIndex.
        if (isChangeNewStream) {
            ThreadPoolManager.getInstance().execute(new Runnable() {

                @Override
                public void run() {
                    requestVideoInfo();
                    ThreadPoolManager.getInstance().cancel(this);
                }

            });
        } else {
            // Without a new stream, the player is rebuilt at once at the stored position and
            // loadPlayUrl(true) moves to the next line.
            if (player != null) {
                player.release();
                player.initPlayer();
                player.setPlayPosition(lastPosition);
                loadPlayUrl(true);
            }
        }
    }

    /**
     * Each PlaybackPosition event retries on the next line from its position, without fetching
     * addresses again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveRetry(PlaybackPosition playbackPosition) {
        retryReplay(playbackPosition.getPosition(), false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrepareSuccess(DWReplayMsg msg) {
        // Only type-2 messages, posted after requestVideoInfo, start playback, and nothing is
        // started once stop() has run.
        if (msg.getType() == 2) {
            ELog.e(TAG, "on get play url success");
            if (stopped.get()) return;
            if (player != null) {
                player.release();
                player.initPlayer();
                // The player is released and initialised again before the position and address are
                // set, so each start begins from a new player.
                player.setPlayPosition(lastPosition);
                loadPlayUrl(false);
            }
        }
    }

    public void setLastPosition(long lastPosition) {
        this.lastPosition = lastPosition;
    }

    /**
     * 处理文档配置发生改变
     */
    public void docApplyNewConfig(Configuration configuration) {
        // Document configuration changes are passed on only when the template shows the pdf view.
        if (docView != null && templateInfo != null && "1".equals(templateInfo.getPdfView())) {
            docView.onConfigurationChanged(configuration);
        }
    }

    /**
     * 设置播放速度
     */
    public void setSpeed(float speed) {
        if (player != null) {
            player.setSpeed(speed);
        }
    }

    /**
     * 获取播放速度，默认为1
     */
    public float getSpeed() {
        // Without a player this returns 0.0f; with one, it returns the player's speed, passing
        // 1.0f as the default.
        if (player != null) {
            return player.getSpeed(1.0f);
        }
        return 0.0f;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveTimerMsg(ReplayTimerMsg msg) {
        // Type 1 restarts the position timer on the main thread unless playback has been stopped.
        if (msg.getType() == 1) {
            if (stopped.get()) {
                return;
            }
            startPositionTimer();
        }
    }

    /**
     * CheckDocMsg events are received and ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeToCheckDoc(CheckDocMsg msg) {

    }

    /**
     * 销毁播放器
     */
    public void onDestroy() {
        ELog.i(TAG, "onDestory");
        // The player and document data are cleared before the document view is released, and the
        // DRM server is stopped at the end.
        lastPosition = 0;
        if (player != null) {
            player.release();
            player = null;
        }
        // Drops the DRM stream and page data and marks the document for reloading.
        clearDocData();
        if (docView != null) {
            docView.release();
            docView = null;
        }
        docImageView = null;
        if (drawHandler != null) {
            drawHandler.release();
        }
        // With the listener cleared, later errors from tasks still running are dropped.
        replayListener = null;
        if (drmServer != null) {
            drmServer.stop();
        }
        drmServer = null;
        previousPosition = 0;
        // After unregistering, the singleton is cleared, so the next getInstance registers a new
        // engine; the shared thread pool manager is then destroyed.
        CCEventBus.getDefault().unregister(this);
        instance = null;
        ThreadPoolManager.getInstance().destroy();
    }

    /**
     * 获得模版信息
     */
    public TemplateInfo getTemplateInfo() {
        return templateInfo;
    }

    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    /**
     * 获取参加回放观看用户信息
     */
    public Viewer getViewer() {
        return viewer;
    }

    /**
     * 获取回放信息
     */
    public ReplayLiveInfo getReplayLiveInfo() {
        return liveInfo;
    }

    /**
     * 判断是否按照宽度适应
     */
    public boolean isDocFitWidth() {
        // Returns false before login; otherwise it returns true only when the room's display mode
        // is 2, so mode 1 gives false.
        if (roomInfo == null) return false; // 默认为高度适应
        return roomInfo.getDocumentDisplayMode() == 2; // 2表示按照宽度适应
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveErrorMsg(ErrorMsg msg) {
        ELog.e(TAG, "onReceiveErrorMsg ,type" + msg.getType() + " msg:" + msg.getMsg());
        // Type 1 maps to DOC_LOAD_FAILED and type 2 to DOC_PAGE_INFO_FAILED; other types, or a
        // missing error listener, are only logged.
        switch (msg.getType()) {
            case 1: {
                if (errorListener == null) return;
                errorListener.onError(ErrorCode.DOC_LOAD_FAILED, "DocView load framework failed");
                break;
            }
            case 2: {
                if (errorListener == null) return;
                errorListener.onError(ErrorCode.DOC_PAGE_INFO_FAILED, "get doc page info failed");
                break;
            }
        }
    }

    public void getPracticeInformation(final String practiceId, final PracticeCallback callback) {
        // A null callback returns before any request is made; otherwise the request runs on a pool
        // thread, and the callback is invoked on that thread.
        if (callback == null) return;
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String result = null;
                try {
                    // The practice info address is a fixed domain plus a path, queried with the
                    // practice id and the current session id.
                    String MOBILE_DOMAIN = "https://eva.practice.example";
                    String MOBILE_PRACTICE_INFO_URL = MOBILE_DOMAIN + "/api/practice/info";
                    Map<String, String> params = new HashMap<>();
                    params.put("practiceId", practiceId);
                    params.put("sessionId", sessionId);

                    String urlParam = HttpUtil.createQueryString(params);
                    String url = HttpUtil.getUrl(MOBILE_PRACTICE_INFO_URL, true) + "?" + urlParam;
                    // Uses a 5000 ms timeout; a null reply ends the task without calling the
                    // callback.
                    result = DWHttpRequest.retrieve(url, 5000, "sessionId=" + sessionId + " practiceId:" + practiceId);
                    if (result == null) return;
                    JSONObject object = new JSONObject(result);
                    boolean isSuccess = object.getBoolean("success");
                    if (isSuccess) {
                        // "datas" is read as a string and parsed a second time; the callback fires
                        // only when success is true and isExist equals 1.
                        String jsonObject = object.getString("datas");
                        try {
                            JSONObject practiceObject = new JSONObject(jsonObject);
                            int isExist = practiceObject.getInt("isExist");
                            if (isExist == 1) {
                                JSONObject subjectOjbect = practiceObject.getJSONObject("practice");
                                PracticeInfo info = new PracticeInfo(subjectOjbect);
                                callback.onPracticeInfo(info);
                            }
                        } catch (NullPointerException e) {
                            // Errors are only logged, and JSON errors are dropped without a log,
                            // so on failure the callback is never called.
                            ELog.e(TAG, "房间号 = " + DWLiveReplay.getInstance().getRoomInfo().getId() + "用户id = "
                                    + DWLiveReplay.getInstance().userId + "服务器返回的数据 = " + jsonObject + "\n" + e.toString());
                        }
                    }
                } catch (JSONException e) {
                } catch (NullPointerException e) {
                    ELog.e(TAG, "房间号 = " + DWLiveReplay.getInstance().getRoomInfo().getId() + "用户id = "
                            + DWLiveReplay.getInstance().userId + "服务器返回的数据 = " + result + "\n" + e.toString());
                }
                ThreadPoolManager.getInstance().cancel(this);
            }
        });
    }

    /**
     * 保留接口，当前不做任何处理
     */
    public void setDocTimerInterval(long time) {
    }

    /**
     * 保留接口，当前不做任何处理
     */
    public void recoverDoc() {

    }

    /**
     * 切换至指定编号的线路
     */
    public void changeLineWithNum(int lineNumber, ChangeLineCallback callback) {
        // Refuses the change with code -2 and the current lineIndex when 3000 ms or less have
        // passed since lastLineChangeTime.
        if (System.currentTimeMillis() - lastLineChangeTime <= 3 * 1000) {
            if (callback != null) {
                callback.onChangeLine(-2, lineIndex);
            }
            return;
        }
        // The requested line must fall within the active list; with 3 addresses, 0 to 2 are
        // accepted and 3 or -1 are answered with code -1. urlInfo must already be filled by
        // requestVideoInfo.
        if (useSecureUrls) {
            if (lineNumber > urlInfo.secureUrls.size() - 1
                    || lineNumber < 0) {
                if (callback != null) {
                    callback.onChangeLine(-1, lineIndex);
                }
                return;
            }
        } else {
            if (lineNumber > urlInfo.noSecureUrls.size() - 1
                    || lineNumber < 0) {
                if (callback != null) {
                    callback.onChangeLine(-1, lineIndex);
                }
                return;
            }
        }
        // lineIndex is assigned before the player check, so it changes even when the callback
        // later reports -1 because there is no player.
        lineIndex = lineNumber;
        if (player != null) {
            // The current position is saved, the player is rebuilt, and the address is loaded
            // through the retry path; the callback then gets code 0 and the current lineIndex.
            lastPosition = player.getCurrentPosition();
            player.release();
            player.initPlayer();
            player.setPlayPosition(lastPosition);
            loadPlayUrl(true);
            if (callback != null) {
                callback.onChangeLine(0, lineIndex);
            }
        } else {
            if (callback != null) {
                callback.onChangeLine(-1, lineIndex);
            }
        }
    }

}
