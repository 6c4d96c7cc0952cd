/*
 * Loads an offline replay from a directory on a worker thread and reports each piece through the
 * shared event bus. run first posts the video path, then reads meta.json and parses it in fixed
 * stages: template and room, live times, broadcasts, chat, Q&A, and page changes with drawings.
 * Every stage posts a LocalTaskAck stamped with this task's id. The cancel flag is checked between
 * stages, so a cancelled task stops posting before its next stage, but a stage already under way
 * is finished. A JSON failure posts one parse error and ends parsing, so stages after it are
 * skipped.
 */
package com.bokecc.sdk.mobile.live.replay.local;

import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayBroadCastMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawData;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawInterface;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLiveInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageChange;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalTask extends Thread{
    private String dirPath;
    // Creation time doubles as the task id
    private long creationTime;
    /**
     * Set by cancel on the caller's thread and read by run on this thread, so an atomic flag is
     * used to make the change visible across threads.
     */
    private AtomicBoolean cancelled;
    public LocalTask(String dirPath) {
        this.dirPath = dirPath;
        this.creationTime = System.currentTimeMillis();
        cancelled = new AtomicBoolean(false);
    }

    public void cancel() {
        this.cancelled.set(true);
    }

    @Override
    public void run() {
        // The play URL is posted before the cancel check, so even a task cancelled before it
        // starts still sends this one ack.
        sendPlayUrl();
        try {
            if (cancelled.get()) return;
            String jsonStr = readMetaJson();
            if (cancelled.get()) return;
            parseMetaJson(jsonStr);
        } catch (IOException e) {
            LocalTaskAck localTaskAck = new LocalTaskAck();
            localTaskAck.setType(LocalTaskAck.ERROR);
            localTaskAck.setMsg(e.getLocalizedMessage());
            postAck(localTaskAck);
        }
    }

    /**
     * Prefers "c.mp4" in the directory and falls back to a file named "c"; if neither exists, the
     * ack carries an empty path.
     */
    private void sendPlayUrl() {
        String videoPath = "";
        File fileOriginal = new File(dirPath + '/' + "c" + ".mp4");
        if (fileOriginal.exists()) {
            videoPath = fileOriginal.getAbsolutePath();
        } else {
            File fileEncryption = new File(dirPath + '/' + "c");
            if (fileEncryption.exists()) {
                videoPath = fileEncryption.getAbsolutePath();
            }
        }
        LocalTaskAck localTaskAck = new LocalTaskAck();
        localTaskAck.setType(LocalTaskAck.GET_PLAY_URL);
        localTaskAck.setData(videoPath);
        localTaskAck.setTaskId(this.creationTime);
        postAck(localTaskAck);
    }

    /**
     * Joins every line of meta.json with a trailing newline. Open or read failures are only
     * printed, so a missing file yields an empty string, which parseMetaJson then reports as a
     * JSON failure.
     */
    private String readMetaJson() throws IOException {
        StringBuilder sb = new StringBuilder();
        File metaJsonFile = new File(dirPath + '/' + "meta" + ".json");
        FileInputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = new FileInputStream(metaJsonFile);
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            String str = null;
            while ((str = bufferedReader.readLine()) != null) {
                sb.append(str).append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed when it is set, and the order ensures that a stream opened
            // before a later constructor failed is still released.
            if (inputStream != null) {
                inputStream.close();
            }
            if (inputStreamReader != null) {
                inputStreamReader.close();
            }
            if (bufferedReader != null) {
                bufferedReader.close();
            }
        }
        return sb.toString();
    }

    private void parseMetaJson(String result) {
        if (result == null) {
            postError("离线回放配置文件读取失败");
            return;
        }
        JSONObject replayInfosJsonObject = null;
        // Any JSONException here posts a parse error with a stage-specific message and stops, so
        // no later ack is sent.
        try { replayInfosJsonObject = new JSONObject(result);} catch (JSONException e) { postError("获取对象replayInfosJsonObject失败"); return; }
        // The value is ignored; this only requires "success" to be present and boolean.
        try { replayInfosJsonObject.getBoolean("success"); } catch (JSONException e) { postError("获取历史信息失败"); return; }
        JSONObject datas = null;
        try { datas = replayInfosJsonObject.getJSONObject("datas"); } catch (JSONException e) { postError("解析离线回放datas字段失败"); return; }

        TemplateInfo templateInfo = null;
        try {
            JSONObject templateJson = datas.getJSONObject("template");
            templateInfo = new TemplateInfo(templateJson);
        } catch (JSONException e) { postError("解析离线回放template失败"); return; }

        RoomInfo roomInfo = null;
        try {
            JSONObject roomJson = datas.getJSONObject("room");
            roomInfo = new RoomInfo(roomJson);
        } catch (JSONException e) { postError("解析离线回放room失败"); return; }

        // Template and room go out together in one ack, with the template in data and the room in
        // extra1.
        LocalTaskAck templateAck = new LocalTaskAck();
        templateAck.setType(LocalTaskAck.GET_TEMPLATE_ROOM);
        templateAck.setData(templateInfo);
        templateAck.setExtra1(roomInfo);
        postAck(templateAck);
        if (cancelled.get()) return;

        ReplayLiveInfo replayLiveInfo = new ReplayLiveInfo();
        // A missing or non-string startTime or endTime becomes "" rather than an error, so this
        // stage never aborts parsing.
        if (datas.has("startTime")) {
            try {
                String start = datas.getString("startTime");
                replayLiveInfo.setStartTime(start);
            } catch (JSONException e) {
                replayLiveInfo.setStartTime("");
            }
        } else {
            replayLiveInfo.setStartTime("");
        }
        if (datas.has("endTime")) {
            try {
                String end = datas.getString("endTime");
                replayLiveInfo.setEndTime(end);
            } catch (JSONException e) {
                replayLiveInfo.setEndTime("");
            }
        } else {
            replayLiveInfo.setEndTime("");
        }
        LocalTaskAck liveInfoAck = new LocalTaskAck();
        liveInfoAck.setType(LocalTaskAck.GET_LIVEINFO);
        liveInfoAck.setData(replayLiveInfo);
        postAck(liveInfoAck);
        if (cancelled.get()) return;

        JSONObject metas = null;
        try {
            metas = datas.getJSONObject("meta");
        } catch (JSONException e) { postError("解析离线回放meta失败"); return; }
        // Broadcasts are optional; without the key this stage is skipped silently.
        if (metas.has("broadcast")) {
            ArrayList<ReplayBroadCastMsg> broadCastMsgs = null;
            try {
                broadCastMsgs = parseBroadcasts(metas.getJSONArray("broadcast"));
                if (cancelled.get()) return;
                LocalTaskAck broadCastAck = new LocalTaskAck();
                broadCastAck.setType(LocalTaskAck.GET_BROADCAST);
                broadCastAck.setData(broadCastMsgs);
                postAck(broadCastAck);
            } catch (JSONException e) { postError("解析离线回放broadcast失败"); return;}
        }

        // Chat is sent only when the template's chat view is "1" and a chatLog array exists.
        if ("1".equals(templateInfo.getChatView())) {
            if (metas.has("chatLog")) {
                TreeSet<ReplayChatMsg> replayChatMsgs = null;
                try {
                    replayChatMsgs = parseChatMsgs(metas.getJSONArray("chatLog"));
                    if (cancelled.get()) return;
                    LocalTaskAck localTaskAck = new LocalTaskAck();
                    localTaskAck.setType(LocalTaskAck.GET_CHATMSG);
                    localTaskAck.setData(replayChatMsgs);
                    postAck(localTaskAck);
                } catch (JSONException e) { postError("解析离线回放chatLog失败"); return; }
            }
        }

        // Unlike chat, Q&A requires both "question" and "answer" arrays, and a missing one fails
        // the whole stage with a parse error.
        if ("1".equals(templateInfo.getQaView())) {
            try {
                HashMap<String, ReplayQAMsg> hashMap = parseQuestions(metas.getJSONArray("question"));
                attachAnswers(metas.getJSONArray("answer"), hashMap);
                TreeSet<ReplayQAMsg> replayQAMsgs = sortQaMsgs(hashMap);
                LocalTaskAck localTaskAck = new LocalTaskAck();
                localTaskAck.setType(LocalTaskAck.GET_QAMSG);
                localTaskAck.setData(replayQAMsgs);
                postAck(localTaskAck);
            } catch (JSONException e) { postError("解析离线回放QA失败"); return; }
        }

        // Page changes and drawings travel in one ack: data holds the page-change objects in file
        // order, extra1 the page infos sorted by time, and extra2 the draw records.
        if ("1".equals(templateInfo.getPdfView())) {
            try {

                // Parser page
                // 解析翻页(pageChange)字段
                ELog.i("LocalTask", "start parser pageChange...");
                ArrayList<ReplayPageInfo> vectorReplayPageInfo = new ArrayList<ReplayPageInfo>();
                ArrayList<ReplayDrawInterface> drawMsgReplay = parsePageChanges(metas.getJSONArray("pageChange"),
                        vectorReplayPageInfo);
                // Sorts ascending by page time. Collections.sort is stable, so pages with equal
                // times keep their file order, for example times 5, 3, 5 become 3, 5, 5 with the
                // two 5s unswapped.
                Collections.sort(vectorReplayPageInfo, new Comparator<ReplayPageInfo>() {
                    @Override
                    public int compare(ReplayPageInfo lReplayPageInfo, ReplayPageInfo rReplayPageInfo) {
                        Integer lTime = lReplayPageInfo.getTime();
                        Integer rTime = rReplayPageInfo.getTime();
                        if (lTime.equals(rTime)) return 0;
                        else return lTime.compareTo(rTime);
                    }
                });
                if (cancelled.get()) return;
                // Parser Draw
                // 解析画笔(draw)字段
                ELog.i("LocalTask", "start parser draw...");
                LinkedList<ReplayDrawData> replayDrawMsgs = parseDraws(metas.getJSONArray("draw"));
                if (cancelled.get()) return;
                LocalTaskAck localTaskAck = new LocalTaskAck();
                localTaskAck.setData(drawMsgReplay);
                localTaskAck.setExtra1(vectorReplayPageInfo);
                localTaskAck.setExtra2(replayDrawMsgs);
                localTaskAck.setType(LocalTaskAck.GET_PAGE_DRAW);
                postAck(localTaskAck);
            } catch (JSONException e) { postError("解析离线回放翻页画笔数据失败"); return; }
            ELog.i("LocalTask", "start resort data...");
        }
    }

    /**
     * Keeps draw records in array order; no sorting is applied.
     */
    private LinkedList<ReplayDrawData> parseDraws(JSONArray drawMsgJsonArray) throws JSONException {
        LinkedList<ReplayDrawData> draws = new LinkedList<ReplayDrawData>();
        for (int i = 0; i < drawMsgJsonArray.length(); ++i) {
            JSONObject drawMsgObject = drawMsgJsonArray.getJSONObject(i);
            ReplayDrawData replayDraw = new ReplayDrawData(drawMsgObject);
            draws.add(replayDraw);
        }
        return draws;
    }

    private ArrayList<ReplayBroadCastMsg> parseBroadcasts(JSONArray broadcastMsgJsonArray) throws JSONException {
        ArrayList<ReplayBroadCastMsg> broadCastMsgs = new ArrayList<ReplayBroadCastMsg>();
        for (int i = 0; i < broadcastMsgJsonArray.length(); i++) {
            ReplayBroadCastMsg broadCastMsg = new ReplayBroadCastMsg(broadcastMsgJsonArray.getJSONObject(i));
            broadCastMsgs.add(broadCastMsg);
        }
        return broadCastMsgs;
    }

    /**
     * The set orders messages with the comparator of a fresh ReplayChatMsg, and any message that
     * comparator ranks equal to one already added is dropped.
     */
    private TreeSet<ReplayChatMsg> parseChatMsgs(JSONArray chatMsgJsonArray) throws JSONException {
        TreeSet<ReplayChatMsg> chatSet = new TreeSet<ReplayChatMsg>(new ReplayChatMsg());
        for (int i = 0; i < chatMsgJsonArray.length(); i++) {
            ReplayChatMsg chatMsg = new ReplayChatMsg(chatMsgJsonArray.getJSONObject(i));
            chatSet.add(chatMsg);
        }
        return chatSet;
    }

    /**
     * Maps each question by its question id, so a repeated id keeps only the last question read.
     */
    private HashMap<String, ReplayQAMsg> parseQuestions(JSONArray questionJsonArray) throws JSONException {
        HashMap<String, ReplayQAMsg> qaMsgMap = new HashMap<String, ReplayQAMsg>();
        for (int i = 0; i < questionJsonArray.length(); i++) {
            ReplayQAMsg qaMsg = new ReplayQAMsg();
            qaMsg.setQuestionMsg(questionJsonArray.getJSONObject(i));
            qaMsgMap.put(qaMsg.getReplayQuestionMsg().getQuestionId(), qaMsg);
        }
        return qaMsgMap;
    }

    /**
     * Answers with isPrivate equal to 1 are skipped. Each other answer is attached to the question
     * whose id equals its encryptId, and answers with no matching question are ignored.
     */
    private void attachAnswers(JSONArray answerJsonArray, HashMap<String, ReplayQAMsg> qaMsgMap) throws JSONException {
        for (int i = 0; i < answerJsonArray.length(); i++) {
            int isPrivate = answerJsonArray.getJSONObject(i).getInt("isPrivate");
            if (isPrivate == 1) continue;
            String encrypId = answerJsonArray.getJSONObject(i).getString("encryptId");
            if (qaMsgMap.get(encrypId) != null) {
                qaMsgMap.get(encrypId).setAnswerMsg(answerJsonArray.getJSONObject(i));
            }
        }
    }

    /**
     * Orders the Q&A entries with the ReplayQAMsg comparator, and entries it ranks equal collapse
     * to one.
     */
    private TreeSet<ReplayQAMsg> sortQaMsgs(HashMap<String, ReplayQAMsg> qaMsgMap) {
        TreeSet<ReplayQAMsg> qaSet = new TreeSet<ReplayQAMsg>(new ReplayQAMsg());
        qaSet.addAll(qaMsgMap.values());
        return qaSet;
    }

    /**
     * Builds two parallel results from each page-change object: a ReplayPageChange in the returned
     * list and a ReplayPageInfo appended to the caller's list. Only the caller's list is sorted
     * afterwards.
     */
    private ArrayList<ReplayDrawInterface> parsePageChanges(JSONArray pageChangeJsonArray,
                                                            ArrayList<ReplayPageInfo> replayPageInfoList) throws JSONException {
        ArrayList<ReplayDrawInterface> drawMsgReplay = new ArrayList<ReplayDrawInterface>();
        for (int i = 0; i < pageChangeJsonArray.length(); i++) {
            JSONObject pageChnageObject = pageChangeJsonArray.getJSONObject(i);
            drawMsgReplay.add(new ReplayPageChange(pageChnageObject, false));
            replayPageInfoList.add(new ReplayPageInfo(pageChnageObject));
        }
        return drawMsgReplay;
    }

    /**
     * Unlike postAck, this does not stamp a task id, so parse-error acks keep the default id of 0.
     */
    private void postError(String error) {
        LocalTaskAck localTaskAck = new LocalTaskAck();
        localTaskAck.setType(LocalTaskAck.ON_PARSER_REPLAY_ERROR);
        localTaskAck.setMsg(error);
        CCEventBus.getDefault().post(localTaskAck);
    }

    /**
     * Two tasks created in the same millisecond share this id.
     */
    public long taskId() {
        return this.creationTime;
    }

    /**
     * Every ack posted here carries this task's id, so listeners can tell its acks apart from
     * those of other tasks.
     */
    private void postAck(LocalTaskAck ack) {
        ack.setTaskId(this.creationTime);
        ELog.i("Alden", "sendAck:" + ack.getType());
        CCEventBus.getDefault().post(ack);
    }
}
