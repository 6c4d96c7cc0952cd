/*
 * Plays a downloaded replay from a local directory. The single instance stores a player, document
 * view and listener from setReplayParams; start then finds the video and reads meta.json on a
 * background thread. The video path goes through the event bus so the player is prepared on the
 * main thread, while the meta data is handed to the listener as broadcast, chat, question-answer
 * and page lists. When the template enables documents, a Timer task matches the time-sorted page
 * changes against the player position each period, sends page switches to a Handler and asks
 * DrawManager to draw strokes up to that second.
 */
package com.bokecc.sdk.mobile.live.replay;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import com.bokecc.sdk.mobile.live.eventbus.Subscribe;
import com.bokecc.sdk.mobile.live.eventbus.ThreadMode;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.message.DWReplayMsg;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.doc.DrawManager;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayBroadCastMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawData;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawInterface;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLiveInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageChange;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.widget.DocImageView;
import com.bokecc.sdk.mobile.live.widget.DocView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DWLiveLocalReplay {
    private static DWLiveLocalReplay sInstance;
    static {
        sInstance = new DWLiveLocalReplay();
    }
    /**
     * The instance is built eagerly in the static initializer, so every caller shares the same
     * fields, lists and timer.
     */
    public static DWLiveLocalReplay getInstance() {
        return sInstance;
    }

    /**
     * Registering with CCEventBus here is what lets onPrepareSuccess receive the video path posted
     * by resolveVideoPath; the isRegistered check keeps the subscription from being added twice.
     */
    private DWLiveLocalReplay() {
        if (!CCEventBus.getDefault().isRegistered(this)) {
            CCEventBus.getDefault().register(this);
        }
    }

    /**
     * 视频播放器
     */
    private DWReplayPlayer player;

    /**
     * docView
     */
    private DocView docView;

    /**
     * imageView,文档回播和直播回放复用此类
     */
    private DocImageView imageView;

    private DWLiveLocalReplayListener listener;
    /**
     * The TreeSet orders by the comparator of a blank ReplayChatMsg, and any message that
     * comparator ranks equal to one already present is not added.
     */
    private TreeSet<ReplayChatMsg> chatMsgs; // 排序后（按时间升序）的聊天内容
    /**
     * Keyed by question id from parseQuestions; parseAnswers finds the question for each answer
     * through its encryptId.
     */
    private Map<String, ReplayQAMsg> qaMsgMap; // 问答消息池
    private TreeSet<ReplayQAMsg> qaMsgSet; // 排序后（按时间升序）的问答消息

    /**
     * Master list of page-change events from the meta file, sorted by time; resetDrawState copies
     * it into pendingDrawList whenever playback restarts or jumps back.
     */
    private ArrayList<ReplayDrawInterface> drawList = new ArrayList<ReplayDrawInterface>();

    /**
     * Events not yet applied, in ascending time; each timer tick removes those whose time has been
     * reached.
     */
    private ArrayList<ReplayDrawInterface> pendingDrawList;

    private ArrayList<ReplayPageInfo> pageInfoList = new ArrayList<ReplayPageInfo>();

    private ReplayLiveInfo replayLiveInfo;
    /**
     * 课件动画视频同步定时器
     */
    private Timer drawTimer = new Timer();

    private TimerTask drawTimerTask;

    /**
     * 定时器默认回调时间间隔
     */
    private long period = 1000;

    /**
     * 最后播放位置
     */
    private long lastPosition = 0;

    /**
     * A Handler built without a Looper binds to the thread that creates it, here the thread that
     * first loads this class, and handleMessage runs there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 绘画操作, 暂时不使用
                    if (imageView == null) {
                        return;
                    }
                    // The stroke data string is parsed as JSON; if that fails the error is logged
                    // and nothing is drawn.
                    ReplayDrawData replayDraw = (ReplayDrawData) msg.obj;
                    try {
                        imageView.drawPath(new JSONObject(replayDraw.getData()), true);
                    } catch (JSONException e) {
                        Log.e("DWLiveLocalReplay", e.getLocalizedMessage());
                    }
                    break;
                case 2:
                    // 换页操作
                    if (imageView == null) {
                        return;
                    }
                    ReplayPageChange replayPageChange = (ReplayPageChange) msg.obj;
                    PageInfo pageInfo = new PageInfo();
                    pageInfo.setPageIndex(replayPageChange.getPageNum());
                    pageInfo.setPageUrl(HttpUtil.getUrl(replayPageChange.getUrl(), false));
                    pageInfo.setDocId(replayPageChange.getEncryptDocId());
                    // Local page image under the replay directory, for example replayDir "/sd/r",
                    // doc id "d1" and page 3 give "/sd/r/image/d1/3.jpg".
                    String pathName = replayDir + "/image/" + pageInfo.getDocId() + "/" + pageInfo.getPageIndex() + ".jpg";
                    imageView.setBackgroundBitmap(pageInfo, true, pathName);
                    break;
                case 3:
                    // 清屏
                    if (imageView == null) {
                        return;
                    }
                    imageView.startDrawing();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 设置回放参数
     *
     * @param replayListener
     * @param player
     * @param docview
     * @param diskPath
     */
    public void setReplayParams(DWLiveLocalReplayListener replayListener, DWReplayPlayer player, DocView docview, String diskPath) {
        // If docview is null, imageView keeps its earlier value, and with no image view the
        // document part of the meta data is skipped.
        this.player = player; // 用于视频和文档的数据同步
        this.docView = docview; // 文档控件
        this.listener = replayListener; // 回放代理
        this.replayDir = diskPath;
        if (null != docView) {
            imageView = this.docView.getImageView();
        }
    }

    private Thread loaderThread;

    /**
     * The surface is not used; this just calls start().
     */
    public void start(Surface surface) {
        start();
    }

    /**
     * 开始播放
     */
    public void start() {
        // A prepared player means the replay is already loaded, so calling start again only
        // resumes instead of reading the files a second time.
        if (player != null && player.isPrepared()) {
            resume();
            return;
        }
        // Loading runs off the caller thread, so listener callbacks from parsing (onInfo,
        // onChatMessage and the others) arrive on this thread; JSON errors become PROCESS_FAIL,
        // I/O errors NETWORK_ERROR, and onInitFinished is reached only if all parsing succeeds.
        loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    resolveVideoPath();
                    readMetaFile();
                    if (listener != null) {
                        listener.onInitFinished();
                    }
                } catch (JSONException e) {
                    ELog.e("DWLiveLocalReplay", "start:" + e.getLocalizedMessage());
                    notifyException(new DWLiveException(ErrorCode.PROCESS_FAIL, "返回信息失败"));
                } catch (DWLiveException e) {
                    Log.e("DWLiveLocalReplay", e.getLocalizedMessage());
                    notifyException(e);
                } catch (IOException e) {
                    Log.e("DWLiveLocalReplay", e.getLocalizedMessage());
                    notifyException(new DWLiveException(ErrorCode.NETWORK_ERROR, "网络异常"));
                }
            }
        });
        loaderThread.start();
    }

    /**
     * resume
     */
    public void resume() {
        ELog.d("DWLiveLocalReplay", "DWLiveLocalReplay :call resume");
        if (player != null && player.isPrepared()) {
            player.resume();
        }
    }

    /**
     * pause
     */
    public void stop() {
        // Only pauses; an exception from pause is logged and swallowed so callers are not
        // interrupted.
        if (player != null) {
            try {
                player.pause();
            } catch (Exception e) {
                Log.e("sdk", e.getMessage() + "");
            }
        }
    }

    /**
     * release
     */
    public void releasePlayer() {
        if (player != null) {
            player.release();
        }
    }


    String videoPath = "";
    private String replayDir;

    /**
     * 查找本地视频文件并通知播放器
     */
    private void resolveVideoPath() {
        // Prefers "c.mp4" in the replay directory and falls back to a file named "c".
        File videoOriginalFile = new File(replayDir + "/c.mp4");
        if (videoOriginalFile.exists()) {
            videoPath = videoOriginalFile.getAbsolutePath();
        } else {
            File videoFile = new File(replayDir + "/c");
            if (videoFile.exists()) {
                videoPath = videoFile.getAbsolutePath();
            }
        }
        // Type 3 marks a video-path message; the loader thread does not wait for the player and
        // goes on to read the meta file.
        CCEventBus.getDefault().post(new DWReplayMsg(3, videoPath));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrepareSuccess(DWReplayMsg msg) {
        // Other message types on the bus, and messages arriving when no player is set, are
        // ignored.
        if (msg.getType() == 3 && player != null) {
            String cPath = msg.getData();
            player.setDataSource(cPath);
            player.startLocal();
        }
    }

    /**
     * 读取本地meta文件进行解析
     *
     * @throws JSONException 解析异常
     * @throws DWLiveException 播放异常
     * @throws IOException IO异常
     */
    private void readMetaFile() throws JSONException, DWLiveException, IOException {
        StringBuilder sb = new StringBuilder();
        File file = new File(replayDir + "/meta.json");
        FileInputStream in = null;
        InputStreamReader inReader = null;
        BufferedReader bufReader = null;
        // Lines are rejoined with "\n"; an error while opening or reading is only printed, so
        // parseMeta receives whatever text was read, and text that is not valid JSON then fails as
        // a JSONException.
        try {
            in = new FileInputStream(file);
            inReader = new InputStreamReader(in,"UTF-8");
            bufReader = new BufferedReader(inReader);
            String line = null;
            while ((line = bufReader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // An IOException thrown while closing is not caught here and reaches the loader thread
            // as a network error.
            if (in != null) {
                in.close();
            }
            if (inReader != null) {
                inReader.close();
            }
            if (bufReader != null) {
                bufReader.close();
            }
        }
        parseMeta(sb.toString());
    }

    /**
     * 解析meta数据
     *
     * @param result meta文件内容
     * @throws JSONException 解析异常
     * @throws DWLiveException 播放异常
     */
    private void parseMeta(String result) throws JSONException, DWLiveException {
        if (result == null) {
            throw new DWLiveException(ErrorCode.NETWORK_ERROR, "网络问题");
        }
        JSONObject replayInfos = new JSONObject(result);
        // "success" must be present and true, otherwise parsing stops with an exception before any
        // listener call.
        boolean success = replayInfos.getBoolean("success");
        if (!success) {
            throw new DWLiveException(ErrorCode.PROCESS_FAIL, "获取历史信息失败");
        }
        // "template" and "room" are required; startTime and endTime are optional and default to an
        // empty string.
        templateInfo = new TemplateInfo(replayInfos.getJSONObject("datas").getJSONObject("template"));
        roomInfo = new RoomInfo(replayInfos.getJSONObject("datas").getJSONObject("room"));
        replayLiveInfo = new ReplayLiveInfo();
        if (replayInfos.getJSONObject("datas").has("startTime")) {
            replayLiveInfo.setStartTime(replayInfos.getJSONObject("datas").getString("startTime"));
        } else {
            replayLiveInfo.setStartTime("");
        }
        if (replayInfos.getJSONObject("datas").has("endTime")) {
            replayLiveInfo.setEndTime(replayInfos.getJSONObject("datas").getString("endTime"));
        } else {
            replayLiveInfo.setEndTime("");
        }
        // onInfo is sent before any message lists, so the listener can set up its views first.
        if (null != listener) {
            listener.onInfo(templateInfo, roomInfo);
        }
        JSONObject metas = replayInfos.getJSONObject("datas").getJSONObject("meta");
        // 解析广播消息
        if (metas.has("broadcast")) {
            parseBroadcast(metas.getJSONArray("broadcast"));
        }

        // 解析聊天消息
        if ("1".equals(templateInfo.getChatView())) {
            parseChat(metas.getJSONArray("chatLog"));
        }

        // 解析问答消息
        if ("1".equals(templateInfo.getQaView())) {
            // Order matters: questions fill qaMsgMap, answers are attached to those entries, and
            // only then is the sorted set built.
            parseQuestions(metas.getJSONArray("question"));
            parseAnswers(metas.getJSONArray("answer"));
            buildQuestionAnswers();
        }

        // 解析文档消息
        if ("1".equals(templateInfo.getPdfView()) && imageView != null) {
            drawList.clear();
            pageInfoList = new ArrayList<ReplayPageInfo>();
            ELog.i("DWLiveLocalReplay","start parser pageChange...");
            // Page changes go into drawList and pageInfoList, while stroke data goes to
            // DrawManager and never into drawList.
            parsePageChange(metas.getJSONArray("pageChange"));
            ELog.i("DWLiveLocalReplay","start parser draw...");
            parseDraw(metas.getJSONArray("draw"));
            ELog.i("DWLiveLocalReplay","start resort data...");
            // 按照时间对页码数据排序
            Collections.sort(pageInfoList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    ReplayPageInfo left = (ReplayPageInfo) o1;
                    ReplayPageInfo right = (ReplayPageInfo) o2;
                    return compareByTime(left, right);
                }

                public int compareByTime(ReplayPageInfo left, ReplayPageInfo right) {
                    Integer lTime = left.getTime();
                    Integer rTime = right.getTime();
                    if (lTime == rTime) {
                        return 0;
                    }
                    return lTime.compareTo(rTime);
                }
            });
            // 按照时间对画笔数据排序
            Collections.sort(drawList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    ReplayDrawInterface left = (ReplayDrawInterface) o1;
                    ReplayDrawInterface right = (ReplayDrawInterface) o2;
                    return compareByTime(left, right);
                }

                public int compareByTime(ReplayDrawInterface left, ReplayDrawInterface right) {
                    Integer lTime = left.getTime();
                    Integer rTime = right.getTime();
                    if (lTime == rTime) {
                        return 0;
                    }
                    return lTime.compareTo(rTime);
                }
            });

            // The pending list must be filled before scheduling, because the first tick runs with
            // no delay.
            resetDrawState();
            scheduleDrawTimer();
            if (listener != null) {
                listener.onPageInfoList(pageInfoList);
            }
        }

        ELog.i("DWLiveLocalReplay","start meta parse finished");
    }

    /**
     * 解析广播消息
     *
     * @param jsonArray 广播消息原始数据
     * @throws JSONException 异常
     */
    private void parseBroadcast(JSONArray jsonArray) throws JSONException {
        // Messages are kept in file order and handed to the listener once, as a whole list.
        ArrayList<ReplayBroadCastMsg> broadcastMsgs = new ArrayList<ReplayBroadCastMsg>();
        for (int i = 0; i < jsonArray.length(); i++) {
            ReplayBroadCastMsg broadCastMsg = new ReplayBroadCastMsg(jsonArray.getJSONObject(i));
            broadcastMsgs.add(broadCastMsg);
        }
        if (null != listener) {
            listener.onBroadCastMessage(broadcastMsgs);
        }
    }

    /**
     * 解析聊天消息
     *
     * @param jsonArray
     * @throws JSONException
     */
    private void parseChat(JSONArray jsonArray) throws JSONException {
        chatMsgs = new TreeSet<ReplayChatMsg>(new ReplayChatMsg());
        for (int i = 0; i < jsonArray.length(); i++) {
            ReplayChatMsg chatMsg = new ReplayChatMsg(jsonArray.getJSONObject(i));
            chatMsgs.add(chatMsg);
        }
        if (null != listener) {
            listener.onChatMessage(chatMsgs);
        }
    }

    /**
     * 解析提问
     *
     * @throws JSONException
     */
    private void parseQuestions(JSONArray jsonArray) throws JSONException {
        // The map is rebuilt on each parse; a repeated question id replaces the earlier entry.
        qaMsgMap = new HashMap<String, ReplayQAMsg>();
        for (int i = 0; i < jsonArray.length(); i++) {
            ReplayQAMsg qaMsg = new ReplayQAMsg();
            qaMsg.setQuestionMsg(jsonArray.getJSONObject(i));
            qaMsgMap.put(qaMsg.getReplayQuestionMsg().getQuestionId(), qaMsg);
        }
    }

    /**
     * 解析回答
     *
     * @param jsonArray
     * @throws JSONException
     */
    private void parseAnswers(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            // Private answers are skipped, answers whose encryptId matches no question are
            // dropped, and each matching answer is passed to setAnswerMsg in file order.
            int isPrivate = jsonArray.getJSONObject(i).getInt("isPrivate");
            if (isPrivate == 1) {
                continue;
            }
            String encrypId = jsonArray.getJSONObject(i).getString("encryptId");
            if (null != qaMsgMap.get(encrypId)) {
                qaMsgMap.get(encrypId).setAnswerMsg(jsonArray.getJSONObject(i));
            }
        }
    }

    /**
     * 构建问答消息
     */
    private void buildQuestionAnswers() {
        // The set holds every question, answered or not, ordered by the comparator of a blank
        // ReplayQAMsg.
        qaMsgSet = new TreeSet<ReplayQAMsg>(new ReplayQAMsg());
        qaMsgSet.addAll(qaMsgMap.values());
        if (null != listener) {
            listener.onQuestionAnswer(qaMsgSet);
        }
    }

    /**
     * 将课件画笔数据交给DrawManager
     *
     * @param jsonArray 课件画笔JSONArray
     * @throws JSONException JSONObject生成异常
     */
    private void parseDraw(JSONArray jsonArray) throws JSONException {
        // DrawManager keeps the strokes; the timer later reads them through showDocDraw, and
        // onDestroy releases them.
        DrawManager.get().addDrawDataLocal(jsonArray);
    }

    /**
     * 解析课件换页数据
     *
     * @param jsonArray 课件换页JSONArray
     * @throws JSONException JSONObject生成异常
     */
    private void parsePageChange(JSONArray jsonArray) throws JSONException {
        // Each page-change object yields a ReplayPageChange for the timer and a ReplayPageInfo for
        // the listener's page list.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject pageChangeObject = jsonArray.getJSONObject(i);
            drawList.add(new ReplayPageChange(pageChangeObject, false));
            pageInfoList.add(new ReplayPageInfo(pageChangeObject));
        }
    }

    /**
     * setSpeed
     *
     * @param speed 播放速度
     */
    public void setSpeed(float speed) {
        if (player != null) {
            player.setSpeed(speed);
        }
    }

    /**
     * getSpeed
     */
    public float getSpeed() {
        // With no player this returns 0.0 rather than a playback speed.
        if (player != null) {
            return player.getSpeed(1.0f);
        }
        return 0.0f;
    }

    /**
     * 设置定时器默认回调时间间隔
     *
     * @param period
     */
    public void setDocTimerInterval(long period) {
        // Applies only to the next scheduleDrawTimer call, which runs during meta parsing, so it
        // must be set before start to affect the document timer.
        this.period = period;
    }

    private void resetDrawState() {
        // Also called from the timer thread on a rewind, so it reads imageView through a local
        // copy.
        DocImageView imageView = this.imageView;
        // 清除画布，清除换页状态
        if (imageView != null) {
            imageView.clearDrawInfo();
        }
        // Copying the whole master list lets the next tick reapply every page change up to the new
        // position.
        this.pendingDrawList = new ArrayList<ReplayDrawInterface>(drawList);
    }

    /**
     * Last page change applied; it is not cleared by resetDrawState, so strokes keep drawing on
     * that page until the next page change is reached.
     */
    private ReplayDrawInterface currentPageChange = null;

    /**
     * 启动课件定时器
     */
    private void scheduleDrawTimer() {
        // Cancelling the old task keeps one tick running at a time on the shared timer.
        if (drawTimerTask != null) {
            drawTimerTask.cancel();
        }
        drawTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Local copies, so onDestroy nulling the fields mid-tick cannot break this run.
                final DWReplayPlayer player = DWLiveLocalReplay.this.player;
                final DocImageView imageView = DWLiveLocalReplay.this.imageView;
                final DWLiveLocalReplayListener listener = DWLiveLocalReplay.this.listener;
                // Ticks are skipped while paused or with no view, and lastPosition stays unchanged
                // then.
                if (player == null || !player.isPlaying() || imageView == null) {
                    return;
                }
                // Milliseconds are cut down to whole seconds, for example 12,750 ms gives 12, so
                // events with time up to 12 are applied.
                long currentPosition = player.getCurrentPosition() / 1000;
                // 当视频发生回退，清除画布
                if (lastPosition > currentPosition) {
                    resetDrawState();
                }
                // 寻找视频播放以来第最后一个换页消息和当前之间的所有画笔的消息
                ReplayDrawInterface pageChangeDrawInfo = null;
                Iterator<ReplayDrawInterface> replayDrawIterator = pendingDrawList.iterator();
                // Every reached event is removed but only the latest page change is kept; with
                // changes at 5, 8 and 11 and position 9, the ones at 5 and 8 are removed, page 8
                // is shown and 11 stays pending.
                while (replayDrawIterator.hasNext()) {
                    ReplayDrawInterface replayDrawInfo = replayDrawIterator.next();
                    int currentTime = replayDrawInfo.getTime();
                    if (currentTime > currentPosition) {
                        break;
                    }
                    if (replayDrawInfo instanceof ReplayPageChange) {
                        pageChangeDrawInfo = replayDrawInfo;
                    }
                    replayDrawIterator.remove();
                }
                // 只处理最后一个换页
                if (pageChangeDrawInfo != null) {
                    // The page image is set through the Handler so the view is touched on the
                    // handler's thread, while onPageChange below is called on the timer thread.
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = pageChangeDrawInfo;
                    handler.sendMessage(msg);
                    currentPageChange = pageChangeDrawInfo;
                    ReplayPageChange pageChange = (ReplayPageChange) pageChangeDrawInfo;
                    if (listener != null) {
                        listener.onPageChange(pageChange.getEncryptDocId(),
                                pageChange.getDocName(), pageChange.getPageNum(), pageChange.getDocTotalPage());
                    }
                }
                // 在当前页上绘制到当前时间的画笔
                ReplayPageChange replayPageChange = (ReplayPageChange) currentPageChange;
                // Runs on every tick, not only after a page change, so strokes reached since the
                // last tick appear on the current page.
                if (replayPageChange != null) {
                    DrawManager.get().showDocDraw(imageView, currentPosition, replayPageChange.getPageNum(), false);
                }
                lastPosition = currentPosition;
            }
        };
        // 使用schedule启动定时器
        drawTimer.schedule(drawTimerTask, 0, period);
    }

    /**
     * 异常
     */
    private void notifyException(final DWLiveException e) {
        // Usually called on the loader thread, so the listener must move to the main thread itself
        // before touching views.
        if (listener != null) {
            listener.onException(e);
        }
    }

    /**
     * onDestroy
     */
    public void onDestroy() {
        // Only the task is cancelled; the Timer stays alive, and fields are nulled after, which
        // the tick guards against with its local copies.
        if (drawTimerTask != null) {
            drawTimerTask.cancel();
        }
        if (player != null) {
            player.destroy();
        }
        drawList.clear();
        pageInfoList.clear();

        docView = null;
        imageView = null;
        player = null;
        listener = null;
        DrawManager.get().release();
    }

    /**
     * 回放基本配置信息
     */
    private TemplateInfo templateInfo;
    private RoomInfo roomInfo;

    /**
     * Null until meta.json has been parsed on the loader thread.
     */
    public TemplateInfo getTemplateInfo() {
        return templateInfo;
    }

    /**
     * @return the replayLiveInfo
     */
    public ReplayLiveInfo getReplayLiveInfo() {
        return replayLiveInfo;
    }
}
