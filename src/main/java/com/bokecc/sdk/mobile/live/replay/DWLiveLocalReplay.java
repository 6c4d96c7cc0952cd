/*
 * Plays a recorded replay from a local directory and keeps document pages in step with the video.
 * setReplayParams stores the player, doc view, listener and directory. start then runs a worker
 * thread that prepares the video file and reads meta.json. The parsed JSON feeds the listener with
 * broadcast, chat and Q&A lists, and builds a time-sorted page-change timeline. A repeating timer
 * task reads the player position each tick, consumes due timeline entries, posts page backgrounds
 * to a Handler and asks the DrawManager to redraw strokes. All of this state lives in one shared
 * instance; stop and onDestroy cancel the timer task and release it.
 */
package com.bokecc.sdk.mobile.live.replay;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.doc.DrawManager;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayBroadCastMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDraw;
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

    /**
     * Eagerly built single instance, so every caller of getInstance shares the same player, view,
     * listener and timeline fields.
     */
    private static DWLiveLocalReplay instance = new DWLiveLocalReplay();

    private DWReplayPlayer player;

    private DocView docView;

    private DocImageView imageView;

    private DWLiveLocalReplayListener replayListener;

    /**
     * Ordered by the comparator that a ReplayChatMsg instance provides; as in any TreeSet,
     * messages the comparator judges equal collapse into one entry.
     */
    private TreeSet<ReplayChatMsg> chatMsgs;

    /**
     * Keyed by question id, so answers can be attached later by matching their encryptId against
     * these keys.
     */
    private Map<String, ReplayQAMsg> qaMsgMap;

    private TreeSet<ReplayQAMsg> qaMsgs;

    private DrawManager drawManager = new DrawManager();

    /**
     * Full timeline sorted by time; in the shown parsing only ReplayPageChange entries are added,
     * while stroke data goes to drawManager instead.
     */
    private ArrayList<ReplayDrawInterface> drawInfos = new ArrayList<ReplayDrawInterface>();

    /**
     * Working copy of drawInfos that the timer consumes from the front; resetDrawInfo rebuilds it
     * from the full timeline.
     */
    private ArrayList<ReplayDrawInterface> pendingDrawInfos;

    private ArrayList<ReplayPageInfo> pageInfos = new ArrayList<ReplayPageInfo>();

    private ReplayLiveInfo liveInfo;

    private Timer timer = new Timer();

    private TimerTask docTimerTask;

    public static DWLiveLocalReplay getInstance(){
        return instance;
    }

    private DWLiveLocalReplay(){}

    /**
     * 设置回放相关历史信息
     */
    public void setReplayParams(DWLiveLocalReplayListener replayListener, DWReplayPlayer player, DocView docView, String dir){
        // Must run before start, because replayDir is used to build every file path. When docView
        // is null, imageView keeps whatever value it had before.
        this.player = player;
        this.docView = docView;
        this.replayListener = replayListener;
        this.replayDir = dir;
        if (this.docView != null) {
            imageView = this.docView.getImageView();
        }
    }


    private Thread replayThread;
    private Surface surface;

    private boolean stopped = false;
    public void start(Surface surface) {
        this.surface = surface;
        this.stopped = false;
        // Only launches a new worker when none is alive; calling start while a load is running
        // just updates the surface and clears the stopped flag.
        if(replayThread == null || !replayThread.isAlive()){
            replayThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Video is prepared before the meta file is read, so an IOException from
                        // the video step skips all metadata parsing.
                        prepareVideo();
                        readMetaFile();
                    }catch (JSONException e) {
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
            replayThread.start();
        }
    }

    public void stop(){
        // Both loading steps check this flag on entry, so a stop during loading skips any step
        // that has not yet begun.
        stopped = true;
        if(docTimerTask != null){
            docTimerTask.cancel();
        }
        if(player != null){
            try{
                player.stop();
                player.reset();
            }catch (Exception e){
                Log.e("sdk","" + e.getMessage());
            }
        }
        // Clears the timeline, but pendingDrawInfos and the parsed chat and Q&A data stay until
        // the next parse.
        drawInfos.clear();
        pageInfos.clear();
    }


    // 视频信息

    private void prepareVideo() throws IOException{
        loadVideoSource();
    }

    String videoPath = "";
    private void loadVideoSource() throws IOException {
        if (stopped) {
            return;
        }
        videoPath = "";
        // Prefers replayDir/c.mp4 and only falls back to replayDir/c when that file is absent.
        File fileOriginal = new File(replayDir + "/c.mp4");
        if (fileOriginal.exists()) {
            videoPath = fileOriginal.getAbsolutePath();
        }else {
            File fileEncryption = new File(replayDir + "/c");
            if (fileEncryption.exists()) {
                videoPath = fileEncryption.getAbsolutePath();
            }
        }
        // With neither file present the player is left untouched and no error is raised.
        if (!TextUtils.isEmpty(videoPath) && player != null) {
            // Resetting first drops any earlier source, so the options, surface and path below
            // apply to a fresh load.
            player.reset();
            player.setOption(4, "soundtouch", 1L);
            player.setSurface(surface);
            player.setDataSource(videoPath);
            // Returns without waiting; readiness is reported through the player, and meta parsing
            // continues right away on this thread.
            player.prepareAsync();
        }
    }

    //文档和播放器相关信息
    private String replayDir;

    private TemplateInfo templateInfo;

    private RoomInfo roomInfo;

    private void readMetaFile() throws JSONException, DWLiveException, IOException {
        if (stopped) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        File file = new File(replayDir + "/meta.json");
        FileInputStream in = null;
        InputStreamReader inReader = null;
        BufferedReader bufReader = null;
        try {
            in = new FileInputStream(file);
            inReader = new InputStreamReader(in, "UTF-8");
            bufReader = new BufferedReader(inReader);
            String line = null;
            while ((line = bufReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关闭输入流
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
        parseReplayInfo(sb.toString());
    }

    private void parseReplayInfo(String result) throws JSONException, DWLiveException {
        if(result == null){
            throw new DWLiveException(ErrorCode.NETWORK_ERROR, "网络问题");
        }
        JSONObject replayInfosJsonObject = new JSONObject(result);
        // getBoolean throws JSONException when the key is missing, so the file must carry an
        // explicit true success flag.
        if (!replayInfosJsonObject.getBoolean("success")) {
            throw new DWLiveException(ErrorCode.PROCESS_FAIL, "获取历史信息失败");
        }

        templateInfo = new TemplateInfo(replayInfosJsonObject.getJSONObject("datas").getJSONObject("template"));
        roomInfo = new RoomInfo(replayInfosJsonObject.getJSONObject("datas").getJSONObject("room"));
        liveInfo = new ReplayLiveInfo();
        // startTime and endTime are optional and default to an empty string on liveInfo.
        if (replayInfosJsonObject.getJSONObject("datas").has("startTime")) {
            liveInfo.setStartTime(replayInfosJsonObject.getJSONObject("datas").getString("startTime"));
        } else {
            liveInfo.setStartTime("");
        }
        if (replayInfosJsonObject.getJSONObject("datas").has("endTime")) {
            liveInfo.setEndTime(replayInfosJsonObject.getJSONObject("datas").getString("endTime"));
        } else {
            liveInfo.setEndTime("");
        }
        // onInfo fires before any meta section is parsed, so the listener has template and room
        // data before the message callbacks arrive.
        if(replayListener != null){
            replayListener.onInfo(templateInfo, roomInfo);
        }
        // 系统信息
        JSONObject metas = replayInfosJsonObject.getJSONObject("datas").getJSONObject("meta");

        // 广播
        if (metas.has("broadcast")) {
            // Broadcast is parsed only when its key is present. The chat and Q&A arrays are read
            // with getJSONArray whenever their view flag is "1", so a missing array aborts parsing
            // with a JSONException.
            parseBroadcast(metas.getJSONArray("broadcast"));
        }
        // 聊天
        if ("1".equals(templateInfo.getChatView())) {
            parseChat(metas.getJSONArray("chatLog"));
        }
        // 问答
        if ("1".equals(templateInfo.getQaView())) {
            // Questions must be parsed first, because parseAnswers only fills map entries that
            // already exist.
            parseQuestions(metas.getJSONArray("question"));
            parseAnswers(metas.getJSONArray("answer"));
            buildQaList();
        }
        // The document timeline is built only when the template enables the doc view and an image
        // view exists; otherwise no timer task is started.
        if ("1".equals(templateInfo.getPdfView()) && imageView != null) {
            drawInfos.clear();
            pageInfos = new ArrayList<ReplayPageInfo>();
            //画笔
            parsePageChanges(metas.getJSONArray("pageChange"));
            parseDraws(metas.getJSONArray("draw"));

            // Sorts ascending by time. Collections.sort is stable, so entries with equal times
            // keep their file order.
            Collections.sort(pageInfos, new Comparator() {
                @Override
                public int compare(Object o, Object o1) {
                    return compareByTime((ReplayPageInfo) o, (ReplayPageInfo) o1);
                }

                public int compareByTime(ReplayPageInfo o1, ReplayPageInfo o2) {
                    Integer lTime = o1.getTime();
                    Integer rTime = o2.getTime();
                    if (lTime == rTime) {
                        return 0;
                    }
                    return lTime.compareTo(rTime);
                }
            });

            Collections.sort(drawInfos, new Comparator() {
                @Override
                public int compare(Object o, Object o1) {
                    return compareByTime((ReplayDrawInterface) o, (ReplayDrawInterface) o1);
                }

                public int compareByTime(ReplayDrawInterface o1, ReplayDrawInterface o2) {
                    Integer lTime = o1.getTime();
                    Integer rTime = o2.getTime();
                    if (lTime == rTime) {
                        return 0;
                    }
                    return lTime.compareTo(rTime);
                }
            });
            // The pending copy is taken after sorting, and the timer starts only once it exists,
            // because the task iterates pendingDrawInfos.
            resetDrawInfo();
            startReplayTimer();
            if (replayListener != null) {
                replayListener.onPageInfoList(pageInfos);
            }
        }
        // Called last, after every enabled section has been parsed and delivered.
        if(replayListener != null){
            replayListener.onInitFinished();
        }
    }


    private void parseBroadcast(JSONArray broadcastMsgArray) throws JSONException {
        ArrayList<ReplayBroadCastMsg> broadcastMsgs = new ArrayList<ReplayBroadCastMsg>();
        for (int i = 0; i < broadcastMsgArray.length(); i++) {
            ReplayBroadCastMsg broadCastMsg = new ReplayBroadCastMsg(broadcastMsgArray.getJSONObject(i));
            broadcastMsgs.add(broadCastMsg);
        }
        if(replayListener != null){
            replayListener.onBroadCastMessage(broadcastMsgs);
        }
    }

    private void parseChat(JSONArray chatMsgJsonArray) throws JSONException {
        // Equal-comparing chat entries are dropped by the TreeSet, so the listener may receive
        // fewer messages than the array holds.
        chatMsgs = new TreeSet<ReplayChatMsg>(new ReplayChatMsg());
        for (int i = 0; i < chatMsgJsonArray.length(); i++) {
            ReplayChatMsg chatMsg = new ReplayChatMsg(chatMsgJsonArray.getJSONObject(i));
            chatMsgs.add(chatMsg);
        }
        if(replayListener != null){
            replayListener.onChatMessage(chatMsgs);
        }
    }

    private void parseQuestions(JSONArray questionMsgArray) throws JSONException {
        qaMsgMap = new HashMap<String, ReplayQAMsg>();
        for (int i = 0; i < questionMsgArray.length(); i++) {
            ReplayQAMsg qaMsg = new ReplayQAMsg();
            qaMsg.setQuestionMsg(questionMsgArray.getJSONObject(i));
            // A duplicate question id replaces the earlier entry in the map.
            qaMsgMap.put(qaMsg.getReplayQuestionMsg().getQuestionId(), qaMsg);
        }
    }

    private void parseAnswers(JSONArray answerMsgArray) throws JSONException {
        for (int i = 0; i < answerMsgArray.length(); i++) {
            // Answers with isPrivate equal to 1 are skipped, and answers whose encryptId matches
            // no parsed question are dropped.
            int isPrivate = answerMsgArray.getJSONObject(i).getInt("isPrivate");
            if (isPrivate != 1) {
                String encrypId = answerMsgArray.getJSONObject(i).getString("encryptId");
                if (qaMsgMap.get(encrypId) != null) {
                    qaMsgMap.get(encrypId).setAnswerMsg(answerMsgArray.getJSONObject(i));
                }
            }
        }
    }

    private void buildQaList() {
        // Order of the Q&A set comes from the comparator of a ReplayQAMsg instance, not from map
        // order.
        qaMsgs = new TreeSet<ReplayQAMsg>(new ReplayQAMsg());
        qaMsgs.addAll(qaMsgMap.values());
        if(replayListener != null){
            replayListener.onQuestionAnswer(qaMsgs);
        }
    }

    private void parseDraws(JSONArray drawArray) throws JSONException {
        // Recreated here because onDestroy sets drawManager to null.
        if(drawManager == null){
            drawManager = new DrawManager();
        }
        drawManager.setDrawData(drawArray);
    }

    private void parsePageChanges(JSONArray pageChangeArray) throws JSONException {
        for (int i = 0; i < pageChangeArray.length(); i++) {
            JSONObject pageChangeObject = pageChangeArray.getJSONObject(i);
            // Each page change is recorded twice: as a timeline entry for the timer and as a
            // ReplayPageInfo for the page list sent to the listener.
            drawInfos.add(new ReplayPageChange(pageChangeObject, false));
            pageInfos.add(new ReplayPageInfo(pageChangeObject));
        }
    }


    public void setSpeed(float speed) {
        if (player != null) {
            player.setSpeed(speed);
        }
    }

    public float getSpeed() {
        if (player != null) {
            // Returns 0 when no player is set; otherwise the player's value is returned.
            return player.getSpeed(1.0F);
        }
        return 0;
    }

    private void resetDrawInfo(){
        DocImageView imageView = this.imageView;
        if (imageView != null) {
            imageView.clearDrawInfo();
        }
        // A fresh copy, so consuming pending entries never shrinks the full timeline needed for
        // later rewinds.
        pendingDrawInfos = new ArrayList<ReplayDrawInterface>(drawInfos);
    }

    /**
     * Last page change consumed by the timer; it persists across ticks so strokes keep drawing on
     * that page until a newer change is reached.
     */
    private ReplayDrawInterface currentPageChange = null;

    private void startReplayTimer(){
        // Cancels any earlier task so only one tick loop runs on the shared Timer.
        if(docTimerTask != null){
            docTimerTask.cancel();
        }
        docTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Local copies, so onDestroy nulling the fields mid-tick cannot break this run.
                final DWReplayPlayer player = DWLiveLocalReplay.this.player;
                final DocImageView imageView = DWLiveLocalReplay.this.imageView;
                final DrawManager drawManager = DWLiveLocalReplay.this.drawManager;
                final DWLiveLocalReplayListener replayListener = DWLiveLocalReplay.this.replayListener;
                // Ticks do nothing while paused or detached, so lastPosition stays at the last
                // playing position.
                if (player == null || !player.isPlaying() || imageView == null) {
                    return;
                }
                //回放是从drawinfo里解析的，pendingdrawinfo一变化就需要重新绘制数据
                //进度不变的话，页面数据没有必要动
                long currentPosition = player.getCurrentPosition() / 1000;
                // A drop in position means a backward seek. The pending list is rebuilt and the
                // draw manager reset, and the loop below then replays every entry up to the new
                // position in this same tick.
                if (lastPosition > currentPosition) {
                    resetDrawInfo();
                    try {
                        if(drawManager != null){
                            drawManager.resetShowData();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ReplayDrawInterface pageChangeDrawInfo = null;
                Iterator<ReplayDrawInterface> replayDrawIterator = pendingDrawInfos.iterator();
                // Consumes due entries in time order. For pending times 0, 5 and 12 at position 7,
                // entries 0 and 5 are removed, the 5-second change is kept, and the loop stops at
                // 12.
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
                // After a jump past several page changes, only the latest one is shown and
                // reported.
                if (pageChangeDrawInfo != null) {
                    Message msg1 = new Message();
                    msg1.what = 2;
                    msg1.obj = pageChangeDrawInfo;
                    // Page backgrounds are loaded by the handler instead of this Timer thread.
                    handler.sendMessage(msg1);
                    currentPageChange = pageChangeDrawInfo;
                    //调用pagechange
                    ReplayPageChange pageChange = (ReplayPageChange)pageChangeDrawInfo;
                    if(replayListener != null){
                        replayListener.onPageChange(pageChange.getEncryptDocId(), pageChange.getDocName(),pageChange.getPageNum(), pageChange.getDocTotalPage());
                    }
                }
                ReplayPageChange replayPageChange = (ReplayPageChange) currentPageChange;
                if (replayPageChange != null && drawManager != null) {
                    // Strokes are redrawn every tick for the current position and page, even when
                    // no new page change arrived.
                    drawManager.showDocDraw(imageView, currentPosition,replayPageChange.getPageNum(), false);
                }
                lastPosition = currentPosition;
            }
        };
        // The first run is immediate, and period is read only here, so a later interval change
        // waits for the next startReplayTimer.
        timer.schedule(docTimerTask, 0, period);
    }

    private long period = 1000;//ms

    /**
     * Takes effect only when startReplayTimer next schedules the task, for example on the next
     * parse.
     */
    public void setDocTimerInterval(long period){
        this.period = period;
    }

    /**
     * Seconds, compared with the truncated player position to detect backward seeks.
     */
    private long lastPosition = 0;//s

    /**
     * The no-argument Handler delivers messages on the looper of the thread that built the
     * singleton. Only what=2 is sent in this code, by the timer task.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    if (imageView == null) {
                        return;
                    }
                    ReplayDraw replayDraw = (ReplayDraw) msg.obj;
                    try {
                        imageView.drawPath(new JSONObject(replayDraw.getData()),
                                true);
                    } catch (JSONException e) {
                        Log.e("DWLiveLocalReplay", e.getLocalizedMessage());
                    }
                    break;
                case 2:
                    if (imageView == null) {
                        return;
                    }
                    ReplayPageChange replayPageChange = (ReplayPageChange) msg.obj;
                    PageInfo pageInfo = new PageInfo();
                    pageInfo.setPageIndex(replayPageChange.getPageNum());
                    pageInfo.setPageUrl(HttpUtil.getUrl(replayPageChange.getUrl(), false));
                    pageInfo.setDocId(replayPageChange.getEncryptDocId());
                    // Pages load from local files: docId abc, page 3 gives
                    // replayDir/image/abc/3.jpg.
                    String path_name = replayDir + "/image/" + pageInfo.getDocId() + "/"
                            + pageInfo.getPageIndex() + ".jpg";
                    imageView.setBackgroundBitmap(pageInfo, true, path_name);
                    break;
                case 3:
                    if (imageView == null) {
                        return;
                    }
                    imageView.startDrawing();
                    break;
            }
        }
    };

    private void notifyException(DWLiveException e){
        if(replayListener != null){
            replayListener.onException(e);
        }
    }

    /**
     * Cancels the doc task, stops the player and drops the view, player and listener references
     * until setReplayParams and start are called again.
     */
    public void onDestroy() {
        // Unlike stop, this leaves the timeline lists in place but drops the player, views and
        // listener. setReplayParams must run again before start, or the video and doc steps find
        // nothing to drive.
        if (docTimerTask != null) {
            docTimerTask.cancel();
        }
        if (player != null) {
            player.stop();
        }
        docView = null;
        imageView = null;
        player = null;
        replayListener = null;
        surface = null;
        if(drawManager != null){
            drawManager.release();
            drawManager = null;
        }
    }

    /**
     * Null until a meta file has been parsed successfully.
     */
    public TemplateInfo getTemplateInfo() {
        return templateInfo;
    }

    /**
     * Null until parseReplayInfo has run, and replaced on each parse.
     */
    public ReplayLiveInfo getReplayLiveInfo() {
        return liveInfo;
    }
}
