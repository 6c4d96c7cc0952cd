/*
 * Runs playback of a recorded live session as a single shared instance. startLogin calls the login
 * endpoint on its own thread, which stores the session id, template, record video id and room, and
 * builds the replay socket URL. start(surface) then runs on a background thread: it connects the
 * socket, reads the play URLs from an XML reply and starts the player, then loads the chat, Q&A
 * and document events and passes them to the listener. Document draws and page changes go into one
 * time-ordered set that a Timer task releases against playback time; a Handler applies them to the
 * DocView. Callers set the login params, wait for onLogin, call setReplayParams and then start;
 * stop and onDestroy end the session.
 */
package com.bokecc.sdk.mobile.live.replay;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.Surface;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDraw;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawInterface;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageChange;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.util.SocketIOPool;
import com.bokecc.sdk.mobile.live.widget.DocView;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class DWLiveReplay {

    /**
     * Created eagerly, so every caller shares one set of fields. A later replay reuses any value
     * that is not overwritten.
     */
    private static DWLiveReplay instance = new DWLiveReplay();

    public static DWLiveReplay getInstance() {

        return instance;
    }

    private DWLiveReplay() {

    }


    /**
     * Each request passes these endpoint strings through HttpUtil.getUrl with the current secure
     * flag before use.
     */
    private String host = "https://view.replay-service.example";
    //登录接口
    private String loginUrl = host + "/api/callback/login";
    //登录会话id
    private String sessionId;
    //回放socket连接地址
    private String replaySocketUrl = "https://io.replay-service.example/replay";
    //房间类型/播放地址
    private String roomPlayUrl = host + "/api/room/play";
    //回放信息接口
    private String replayInfoUrl = host + "/api/view/callback/info";
    /**
     * Set by parsePlayUrls only while null, and cleared by stop() so the next start reads new
     * values.
     */
    private String playUrl;
    private String securePlayUrl;
    private String roomId;
    private String liveId;
    private String userId;
    private String recordVideoId;
    private Surface surface;
    //模板信息
    private TemplateInfo templateInfo;

    private RoomInfo roomInfo;

    //播放器
    private IjkMediaPlayer player;

    private DWLiveReplayListener replayListener;

    private DWLiveReplayLoginListener loginListener;
    /**
     * Milliseconds, passed to every HttpUtil.retrieve call.
     */
    private int timeout = 10000;
    /**
     * Never cleared: after a call with a viewer token, a later call to the overload without a
     * token still sends the old viewertoken entry.
     */
    private Map<String, String> loginParams = new HashMap<>();
    private Socket socket;

    //聊天消息
    private TreeSet<ReplayChatMsg> chatMsgs;

    /**
     * Keyed by question id; parseAnswers attaches each answer by looking up its encryptId here.
     */
    private Map<String, ReplayQAMsg> questionMap;

    private TreeSet<ReplayQAMsg> qaMsgs;

    /**
     * Holds both ReplayDraw and ReplayPageChange events in one order by getTime(). The scheduled
     * task compares that value with playback seconds.
     */
    private TreeSet<ReplayDrawInterface> drawQueue = new TreeSet<>(new Comparator<ReplayDrawInterface>() {
        @Override
        public int compare(ReplayDrawInterface lhs, ReplayDrawInterface rhs) {
            return compareByTime(lhs, rhs);
        }

        // Never returns 0, so the TreeSet keeps every entry even when times match. The new element
        // sorts after existing ones with the same time: a draw and a page change both at 12 stay
        // in the order they were added.
        private int compareByTime(ReplayDrawInterface lhs, ReplayDrawInterface rhs) {
            Integer lhsTime = lhs.getTime();
            Integer rhsTime = rhs.getTime();
            //涂鸦编号相等时不能替换
            if (lhsTime.equals(rhsTime)) {
                return 1;
            }
            return lhsTime.compareTo(rhsTime);
        }
    });

    /**
     * Working copy of drawQueue that the timer task uses up; resetDrawInfo rebuilds it. The
     * TreeSet copy constructor keeps the same comparator.
     */
    private TreeSet<ReplayDrawInterface> pendingDraws;


    //文档展示控件
    private DocView docView;

    /**
     * One timer thread for every draw task. stop() cancels only the task, not this Timer.
     */
    private Timer timer = new Timer();
    private TimerTask drawTimerTask;
    /**
     * period is in milliseconds and lastPosition is in whole playback seconds; the timer uses
     * lastPosition to detect a backward seek.
     */
    private long period = 1000;
    private long lastPosition = 0;
    //课件操作相应
    private final int messageDraw = 1;
    private final int messagePageChange = 2;
    /**
     * The timer thread only posts Messages; every DocView update runs here, on the looper of the
     * thread that built this Handler. For this singleton, that is the thread that first loaded the
     * class.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // After onDestroy clears docView, messages still queued are dropped.
            if (docView == null) return;
            switch (msg.what) {
                case messageDraw:
                    ReplayDraw replayDraw = (ReplayDraw) msg.obj;
                    try {
                        docView.drawPath(new JSONObject(replayDraw.getData()));
                    } catch (JSONException e) {
                        Log.e("sdk", e + "");
                    }
                    break;
                case messagePageChange:
                    ReplayPageChange replayPageChange = (ReplayPageChange) msg.obj;
                    PageInfo pageInfo = new PageInfo();
                    pageInfo.setPageIndex(replayPageChange.getPageNum());
                    // The page URL is passed through HttpUtil.getUrl with the secure flag at the
                    // time the message is handled, not when the event was parsed.
                    pageInfo.setPageUrl(HttpUtil.getUrl(replayPageChange.getUrl(), secure));
                    pageInfo.setDocId(replayPageChange.getEncryptDocId());
                    docView.setBackgroundBitmap(pageInfo);
                    break;
            }
        }
    };

    /**
     * Call before start. With a null player, startPlayback does nothing; with a null docView,
     * document events are never parsed.
     */
    public void setReplayParams(DWLiveReplayListener replayListener, IjkMediaPlayer player, DocView docView) {
        this.player = player;
        this.docView = docView;
        this.replayListener = replayListener;
    }

    /**
     * The ids are stored both in fields, for the play and replay info requests, and in loginParams
     * for the login query.
     */
    public void setLoginParams(DWLiveReplayLoginListener replayLoginListener, String userId, String roomId,
                               String liveId, String viewerName) {
        this.loginListener = replayLoginListener;
        this.liveId = liveId;
        this.roomId = roomId;
        this.userId = userId;
        loginParams.put("userid", userId);
        loginParams.put("roomid", roomId);
        loginParams.put("liveid", liveId);
        loginParams.put("viewername", viewerName);
    }

    /**
     * Overloads without isSecure leave secure as it was before the call.
     */
    public void setLoginParams(DWLiveReplayLoginListener replayLoginListener, boolean isSecure, String userId, String roomId,
                               String liveId, String viewerName) {
        setLoginParams(replayLoginListener, userId, roomId, liveId, viewerName);
        secure = isSecure;
    }

    public void setLoginParams(DWLiveReplayLoginListener replayLoginListener, String userId, String roomId,
                               String liveId, String viewerName, String viewerToken) {
        setLoginParams(replayLoginListener, userId, roomId, liveId, viewerName);
        loginParams.put("viewertoken", viewerToken);
    }

    public void setLoginParams(DWLiveReplayLoginListener replayLoginListener, boolean isSecure, String userId, String roomId,
                               String liveId, String viewerName, String viewerToken) {
        setLoginParams(replayLoginListener, userId, roomId, liveId, viewerName, viewerToken);
        secure = isSecure;
    }

    /**
     * Any exception reported here goes to loginListener, so a listener must be set first. Only
     * JSONException and DWLiveException are caught.
     */
    public void startLogin() {
        //开启线程登陆
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    requestLogin();
                } catch (JSONException e) {
                    loginListener.onException(new DWLiveException(ErrorCode.PROCESS_FAIL, "参数错误"));
                } catch (DWLiveException dwLiveException) {
                    loginListener.onException(dwLiveException);
                }
            }
        }).start();
    }

    private boolean stopped = false;

    private Thread replayThread;

    /**
     * A new thread is created only if none is running. Calling start during a run only replaces
     * the surface and clears stopped. If login has not set sessionId, the thread returns without
     * reporting anything.
     */
    public void start(Surface surface) {
        this.surface = surface;
        stopped = false;
        if (replayThread == null || !replayThread.isAlive()) {
            replayThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (sessionId == null) return;
                        // The order matters: startPlayback returns early unless the socket is
                        // connected, and parseReplayInfo reads templateInfo, which login sets.
                        connectSocket();
                        requestPlayInfo();
                        requestReplayInfo();
                    } catch (JSONException e) {
                        Log.e("sdk", e + "");
                        notifyException(new DWLiveException(ErrorCode.PROCESS_FAIL, "返回信息失败"));
                    } catch (DWLiveException e) {
                        Log.e("sdk", e + "");
                        notifyException(e);
                    } catch (URISyntaxException e) {
                        Log.e("sdk", e + "");
                        notifyException(new DWLiveException(ErrorCode.NETWORK_ERROR, "连接服务器失败"));
                    } catch (XmlPullParserException e) {
                        Log.e("sdk", e + "");
                        notifyException(new DWLiveException(ErrorCode.PROCESS_FAIL, "获取播放地址失败"));
                    } catch (IOException e) {
                        Log.e("sdk", e + "");
                        notifyException(new DWLiveException(ErrorCode.NETWORK_ERROR, "网络异常"));
                    }
                }
            });
            replayThread.start();
        }
    }

    /**
     * The background thread checks stopped only between steps, so a request already in progress
     * still completes. drawQueue is emptied but pendingDraws is kept until the next resetDrawInfo.
     */
    public void stop() {
        stopped = true;
        if (drawTimerTask != null) {
            drawTimerTask.cancel();
        }
        if (socket != null && socket.connected()) {
            disconnectSocket();
        }
        if (player != null) {
            try {
                player.stop();
                player.reset();
            } catch (Exception e) {
                Log.e("sdk", e.getMessage() + "");
            }
        }
        playUrl = null;
        securePlayUrl = null;
        drawQueue.clear();
    }

    private void requestLogin() throws JSONException, DWLiveException {
        String url = HttpUtil.getUrl(loginUrl, secure) + "?" + HttpUtil.createQueryString(loginParams);
        String result = HttpUtil.retrieve(url, timeout, null, HttpUtil.HttpMethod.GET);
        // A null result from retrieve becomes a NETWORK_ERROR in parseLoginResult.
        parseLoginResult(result);
    }

    /**
     * Package-private and false by default; it picks the URL form for requests and the socket
     * scheme.
     */
    boolean secure = false;

    public DWLiveReplay setSecure(boolean isSecure) {
        this.secure = isSecure;
        return this;
    }

    /**
     * A missing key makes the JSON getters throw JSONException, which startLogin reports as a
     * parameter error. On success="false", the server's msg is passed on.
     */
    private void parseLoginResult(String result) throws JSONException, DWLiveException {
        if (result == null) {
            throw new DWLiveException(ErrorCode.NETWORK_ERROR, "网络问题");
        }
        JSONObject resultJsonObject = new JSONObject(result);
        boolean isSuccess = resultJsonObject.getBoolean("success");
        if (!isSuccess) {
            throw new DWLiveException(ErrorCode.NETWORK_ERROR, resultJsonObject.getString("msg"));
        }
        JSONObject datasJsonObject = resultJsonObject.getJSONObject("datas");
        sessionId = datasJsonObject.getString("sessionId");
        templateInfo = new TemplateInfo(datasJsonObject.getJSONObject("template"));
        recordVideoId = datasJsonObject.getJSONObject("live").getString("encryptRecordvideoId");
        roomInfo = new RoomInfo(datasJsonObject.getJSONObject("room"));
        StringBuilder sb = new StringBuilder();
        String chatHost = datasJsonObject.getString("chatHost");
        if (chatHost.contains(":") && secure) {
            sb.append("https://");
            String[] chatHostStrs = chatHost.split(":");
            int port;
            if (chatHostStrs.length == 2) {
                try {
                    port = Integer.parseInt(chatHostStrs[1]);
                    port = port + 400;
                    chatHost = chatHostStrs[0] + ":" + port;
                } catch (Exception e) {
                    Log.e("sdk", e.getMessage());
                }
            }
            sb.append(chatHost);
        } else {
            sb.append("http://");
            sb.append(chatHost);
        }
        // The path is followed by a query with sessionid, platform, terminal and roomid, using the
        // roomId saved by setLoginParams.
        sb.append("/replay");
        Map<String, String> params = new HashMap<>();
        params.put("sessionid", sessionId);
        params.put("platform", "2");
        params.put("terminal", "1");
        params.put("roomid", roomId);
        sb.append("?" + HttpUtil.createQueryString(params));
        replaySocketUrl = sb.toString();
        // onLogin is called on the login thread, not the main thread.
        if (loginListener != null) {
            loginListener.onLogin(templateInfo);
        }
    }

    private void connectSocket() throws URISyntaxException, DWLiveException {
        socket = SocketIOPool.getSocketIO(replaySocketUrl, new IO.Options());
        waitForConnection();
    }

    /**
     * Checks about once a second, up to five times, so it waits about five seconds in all. If
     * stopped is set during the wait, it returns without throwing, and the later steps return
     * early too.
     */
    private void waitForConnection() throws DWLiveException {
        socket.connect();
        for (int i = 0; i < 5; i++) {
            if (stopped) return;
            if (!socket.connected()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e("replay", e + "");
                }
            } else {
                break;
            }
        }
        if (!socket.connected()) {
            throw new DWLiveException(ErrorCode.NETWORK_ERROR, "连接失败");
        }
    }

    private void disconnectSocket() {
        // Disconnects through SocketIOPool rather than calling the socket directly.
        if (socket != null && socket.connected()) SocketIOPool.disConnectSocket();
    }

    private void requestPlayInfo() throws XmlPullParserException, IOException, DWLiveException {
        if (stopped) return;
        // The rnd parameter is a new value from 0 to 9999 on each request.
        int rnd = new Random().nextInt(10000);
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("videoid", recordVideoId);
        params.put("rnd", rnd + "");
        String url = HttpUtil.getUrl(roomPlayUrl, secure) + "?" + HttpUtil.createQueryString(params);
        String result = HttpUtil.retrieve(url, timeout, null, HttpUtil.HttpMethod.GET);
        parsePlayUrls(result);
        startPlayback();
    }

    private void startPlayback() throws IOException {
        // Playback is skipped if the socket has dropped or stop() was called since connecting.
        if (!socket.connected()) return;
        if (stopped) return;
        if (playUrl != null && player != null) {
            player.reset();
            player.setSurface(surface);
            // The secure URL is used only when secure is on and the XML gave one; otherwise
            // playUrl is used.
            if (secure && securePlayUrl != null) {
                player.setDataSource(securePlayUrl);
            } else {
                player.setDataSource(playUrl);
            }
            player.prepareAsync();
        }
    }

    /**
     * Reads every copy element. Each field keeps the first value found because it is set only
     * while null. The inner break ends only the attribute loop, and the XML scan goes on to the
     * end of the document. The method fails only when no playurl was found.
     */
    private void parsePlayUrls(String result) throws XmlPullParserException, IOException, DWLiveException {
        if (result == null) {
            throw new DWLiveException(ErrorCode.NETWORK_ERROR, "网络问题");
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(result));
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    if ("copy".equals(tagName)) {
                        //取第一个playurl和secureplayurl属性作为播放地址
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if ("playurl".equals(parser.getAttributeName(i)) && playUrl == null) {
                                playUrl = parser.getAttributeValue(i);
                            }
                            if ("secureplayurl".equals(parser.getAttributeName(i)) && securePlayUrl == null) {
                                securePlayUrl = parser.getAttributeValue(i);
                            }
                            if (playUrl != null && securePlayUrl != null) {
                                break;
                            }
                        }
                    }
                    break;
            }
            eventType = parser.next();
        }
        if (playUrl == null) {
            throw new DWLiveException(ErrorCode.PROCESS_FAIL, "获取播放地址失败");
        }
    }

    /**
     * 请求回放信息
     *
     * @throws JSONException
     * @throws DWLiveException
     */
    private void requestReplayInfo() throws JSONException, DWLiveException {
        if (stopped) return;
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("roomid", roomId);
        params.put("liveid", liveId);
        String url = HttpUtil.getUrl(replayInfoUrl, secure) + "?" + HttpUtil.createQueryString(params);
        String result = HttpUtil.retrieve(url, timeout, null, HttpUtil.HttpMethod.GET);
        parseReplayInfo(result);
    }


    /**
     * 解析回放信息（聊天、问答、文档）
     *
     * @param result
     * @throws DWLiveException
     * @throws JSONException
     */
    private void parseReplayInfo(String result) throws JSONException, DWLiveException {
        // Each section is parsed only when its template flag equals "1". When a flag is set, its
        // array keys must be present or getJSONArray throws.
        if (result == null) {
            throw new DWLiveException(ErrorCode.NETWORK_ERROR, "网络问题");
        }
        JSONObject replayInfosJsonObject = new JSONObject(result);
        if (!replayInfosJsonObject.getBoolean("success")) {
            throw new DWLiveException(ErrorCode.PROCESS_FAIL, "获取历史信息失败");
        }
        JSONObject metas = replayInfosJsonObject.getJSONObject("datas").getJSONObject("meta");
        if ("1".equals(templateInfo.getChatView())) {
            parseChatMessages(metas.getJSONArray("chatLog"));
        }
        if ("1".equals(templateInfo.getQaView())) {
            parseQuestions(metas.getJSONArray("question"));
            parseAnswers(metas.getJSONArray("answer"));
            buildQuestionAnswers();
        }
        // drawQueue is cleared before parsing, so a second start does not keep events from the
        // first run.
        if ("1".equals(templateInfo.getPdfView()) && docView != null) {
            drawQueue.clear();
            parseDraws(metas.getJSONArray("draw"));
            parsePageChanges(metas.getJSONArray("pageChange"));
            // resetDrawInfo must run first: it builds the pendingDraws that the task reads as soon
            // as it is scheduled with no delay.
            resetDrawInfo();
            scheduleDrawTimer();
        }
        // Called on the replay thread, after any chat and Q&A callbacks above.
        if (replayListener != null) {
            replayListener.onInitFinished();
        }
    }

    private void parseChatMessages(JSONArray chatMsgJsonArray) throws JSONException {
        // A new set replaces the old one on each call; its order comes from the ReplayChatMsg
        // comparator.
        chatMsgs = new TreeSet<>(new ReplayChatMsg());
        for (int i = 0; i < chatMsgJsonArray.length(); i++) {
            ReplayChatMsg chatMsg = new ReplayChatMsg(chatMsgJsonArray.getJSONObject(i));
            chatMsgs.add(chatMsg);
        }
        if (replayListener != null) {
            replayListener.onChatMessage(chatMsgs);
        }
    }

    /**
     * 得到问题
     *
     * @param questionMsgArray
     * @throws JSONException
     */
    private void parseQuestions(JSONArray questionMsgArray) throws JSONException {
        // A new map is created on each call, so answers apply only to questions from the same
        // reply.
        questionMap = new HashMap<>();
        for (int i = 0; i < questionMsgArray.length(); i++) {
            ReplayQAMsg qaMsg = new ReplayQAMsg();
            qaMsg.setQuestionMsg(questionMsgArray.getJSONObject(i));
            questionMap.put(qaMsg.getReplayQuestionMsg().getQuestionId(), qaMsg);
        }
    }

    /**
     * 得到回答
     *
     * @param answerMsgArray
     * @throws JSONException
     */
    private void parseAnswers(JSONArray answerMsgArray) throws JSONException {
        for (int i = 0; i < answerMsgArray.length(); i++) {
            // Answers with isPrivate equal to 1 are skipped. An answer whose encryptId matches no
            // question is dropped.
            int isPrivate = answerMsgArray.getJSONObject(i).getInt("isPrivate");
            //过滤私有问题
            if (isPrivate != 1) {
                String encrypId = answerMsgArray.getJSONObject(i).getString("encryptId");
                if (questionMap.get(encrypId) != null) {
                    questionMap.get(encrypId).setAnswerMsg(answerMsgArray.getJSONObject(i));
                }
            }
        }
    }

    /**
     * 按照时间序列拼装问题
     */
    private void buildQuestionAnswers() {
        // Every question is included, whether or not it has an answer, in the order set by the
        // ReplayQAMsg comparator.
        qaMsgs = new TreeSet<>(new ReplayQAMsg());
        qaMsgs.addAll(questionMap.values());
        if (replayListener != null) {
            replayListener.onQuestionAnswer(qaMsgs);
        }
    }

    private void parseDraws(JSONArray drawArray) throws JSONException {
        for (int i = 0; i < drawArray.length(); i++) {
            JSONObject drawObject = drawArray.getJSONObject(i);
            // Draws are added before page changes, so when times are equal a draw sorts ahead of a
            // page change.
            drawQueue.add(new ReplayDraw(drawObject));
        }
    }

    private void parsePageChanges(JSONArray pageChangeArray) throws JSONException {
        for (int i = 0; i < pageChangeArray.length(); i++) {
            JSONObject pageChangeObject = pageChangeArray.getJSONObject(i);
            drawQueue.add(new ReplayPageChange(pageChangeObject, secure));
        }
    }

    /**
     * Takes effect only the next time scheduleDrawTimer runs; a task already scheduled keeps its
     * old period.
     */
    public void setDocTimerInterval(long period) {
        this.period = period;
    }

    private void resetDrawInfo() {
        // Clears the drawing before replaying events from the start of the set.
        docView.clearDrawInfo();
        pendingDraws = new TreeSet<>(drawQueue);
    }

    private void scheduleDrawTimer() {
        // Cancelling the previous task ensures only one task uses pendingDraws at a time.
        if (drawTimerTask != null) {
            drawTimerTask.cancel();
        }
        drawTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Does nothing while paused or after onDestroy, so lastPosition is left unchanged
                // then.
                if (player == null || !player.isPlaying() || docView == null) return;
                // Milliseconds are turned into whole seconds by integer division: 12999 ms gives
                // 12.
                long currentPosition = player.getCurrentPosition() / 1000;
                //seekTo的情况
                if (lastPosition > currentPosition) {
                    resetDrawInfo();
                }
                Iterator<ReplayDrawInterface> replayDrawIterator = pendingDraws.iterator();
                while (replayDrawIterator.hasNext()) {
                    ReplayDrawInterface replayDrawInfo = replayDrawIterator.next();
                    int currentTime = replayDrawInfo.getTime();
                    // Example: at position 30 with pending times 10, 25 and 31, events 10 and 25
                    // are sent and removed, and the loop stops at 31 because the set is sorted.
                    if (currentTime <= currentPosition) {
                        if (replayDrawInfo instanceof ReplayPageChange) {
                            Message msg = new Message();
                            msg.what = messagePageChange;
                            msg.obj = replayDrawInfo;
                            handler.sendMessage(msg);
                        } else if (replayDrawInfo instanceof ReplayDraw) {
                            Message msg = new Message();
                            msg.what = messageDraw;
                            msg.obj = replayDrawInfo;
                            handler.sendMessage(msg);
                        }
                        // Removing each sent event means it is sent only once until the next
                        // reset.
                        replayDrawIterator.remove();
                    } else {
                        break;
                    }
                }
                lastPosition = currentPosition;
            }
        };
        // The first run is immediate, then the task repeats every period milliseconds.
        timer.schedule(drawTimerTask, 0, period);
    }

    /**
     * Called on the replay thread; with no listener, the error is only logged.
     */
    private void notifyException(DWLiveException dwLiveException) {
        if (replayListener != null) {
            replayListener.onException(dwLiveException);
        }
    }


    /**
     * Only clears references. The timer task keeps running but returns early once player is null;
     * the player and socket are left as they are.
     */
    public void onDestroy() {
        //释放文档控件
        docView = null;
        //播放器
        player = null;
        replayListener = null;
        loginListener = null;
        surface = null;
    }

    //获取模板信息
    public TemplateInfo getTemplateInfo() {
        // Null until a login succeeds.
        return templateInfo;
    }

    /**
     * Null until a login succeeds.
     */
    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

}
