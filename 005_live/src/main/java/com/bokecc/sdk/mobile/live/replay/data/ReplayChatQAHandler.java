/*
 * Fetches the chat and question-and-answer record of a replay in one blocking request, builds
 * sorted sets from it and hands them to the listener. setReplayParams must run first.
 * requestChatQa then parses chat, then questions into a map, then attaches answers to that map,
 * and only then sorts the questions. Chat is delivered before questions and answers, and nothing
 * is delivered when the response reports failure or the retries run out.
 */
package com.bokecc.sdk.mobile.live.replay.data;

import android.util.Log;

import com.bokecc.sdk.mobile.live.logging.LogHelper;
import com.bokecc.sdk.mobile.live.replay.DWLiveReplayListener;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg;
import com.bokecc.sdk.mobile.live.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplayChatQAHandler {
    private static final String TAG = "ReplayChatQAHandler";
    private static final int replayTimeout = 10 * 1000;

    private static final String CHAT_QA_INFO = "http://api.replay-service.example/api/view/replay/chatqa/info"; // 获取回放聊天/问答信息

    private DWLiveReplayListener dwLiveReplayListener;

    private boolean isSecure;
    private Map<String, String> params;
    /**
     * Retries used by requestChatQa. It is reset only by setReplayParams, so once three retries
     * are used, later calls make a single attempt each until the params are set again.
     */
    private int frequency;

    private TreeSet<ReplayChatMsg> chatMsgs;
    /**
     * Questions keyed by question id so answers can find them; a later question with the same id
     * replaces the earlier one.
     */
    private Map<String, ReplayQAMsg> qaMsgsMap;
    private TreeSet<ReplayQAMsg> qaMsgs;

    public void setReplayParams(boolean isSecure, Map<String, String> params) {
        this.isSecure = isSecure;
        this.params = params;
        frequency = 0;
    }

    public void requestChatQa(final DWLiveReplayListener listener) throws JSONException {

        dwLiveReplayListener = listener;

        if(params == null) {
            Log.e(TAG, "params is null, not requestChatQa");
            return;
        }

        String url = HttpUtil.getUrl(CHAT_QA_INFO, isSecure) + "?" + HttpUtil.createQueryString(params);

        final String result = HttpUtil.retrieve(url, replayTimeout, null, HttpUtil.HttpMethod.GET);

        if(result == null) {
            LogHelper.getInstance().writeLog("获取回放聊天问答信息失败, result == null");
            // A null result retries recursively: the calls made at frequency 0, 1 and 2 retry and
            // the one at 3 gives up, so at most four requests are made per reset.
            if(frequency < 3) {
                frequency++;
                requestChatQa(listener);
            } else {
                Log.e(TAG, "request chat&qa data error");
            }
            return;
        }

        JSONObject replayInfosJsonObject = new JSONObject(result);

        // getBoolean throws JSONException if success is missing; a false value ends the request
        // with nothing delivered.
        Boolean success = replayInfosJsonObject.getBoolean("success");
        if (!success) {
            LogHelper.getInstance().writeLog("解析回放聊天问答信息失败, success = false");
            return;
        }

        JSONObject datas = replayInfosJsonObject.getJSONObject("datas");
        JSONObject meta = datas.getJSONObject("meta");

        parseChatMsg(meta.getJSONArray("chatLog"));

        // Questions must be parsed before answers, because parseAnswerMsg looks them up in
        // qaMsgsMap.
        parseQuestionMsg(meta.getJSONArray("question"));

        parseAnswerMsg(meta.getJSONArray("answer"));

        sortQAMsg();
    }

    private void parseChatMsg(JSONArray chatMsgJsonArray) throws JSONException {

        // ReplayChatMsg also serves as the comparator; as with any TreeSet, a message the
        // comparator ranks equal to one already added is dropped.
        chatMsgs = new TreeSet<ReplayChatMsg>(new ReplayChatMsg());

        for (int i = 0; i < chatMsgJsonArray.length(); i++) {
            ReplayChatMsg chatMsg = new ReplayChatMsg(chatMsgJsonArray.getJSONObject(i));
            chatMsgs.add(chatMsg);
        }

        if(dwLiveReplayListener != null) {
            dwLiveReplayListener.onChatMessage(chatMsgs);
        }
    }

    private void parseQuestionMsg(JSONArray questionMsgArray) throws JSONException {

        qaMsgsMap = new HashMap<String, ReplayQAMsg>();

        for (int i = 0; i < questionMsgArray.length(); i++) {
            ReplayQAMsg qaMsg = new ReplayQAMsg();
            qaMsg.setQuestionMsg(questionMsgArray.getJSONObject(i));
            qaMsgsMap.put(qaMsg.getReplayQuestionMsg().getQuestionId(), qaMsg);
        }
    }

    private void parseAnswerMsg(JSONArray answerMsgArray) throws JSONException {

        for(int i = 0; i < answerMsgArray.length(); i++) {
            // Answers with isPrivate 1 are skipped. Other answers attach to the question whose id
            // equals their encryptId, and an answer with no matching question is dropped.
            int isPrivate = answerMsgArray.getJSONObject(i).getInt("isPrivate");
            if(isPrivate != 1) { // 不是私密回答
                String encrypId = answerMsgArray.getJSONObject(i).getString("encryptId");
                if(qaMsgsMap.get(encrypId) != null) {
                    qaMsgsMap.get(encrypId).setAnswerMsg(answerMsgArray.getJSONObject(i));
                }
            }
        }
    }

    /**
     * 将问答进行排序
     */
    private void sortQAMsg() {
        // Runs only after all answers are attached, so the set handed to the listener reflects
        // them.
        qaMsgs = new TreeSet<ReplayQAMsg>(new ReplayQAMsg());
        qaMsgs.addAll(qaMsgsMap.values());

        if(dwLiveReplayListener != null) {
            dwLiveReplayListener.onQuestionAnswer(qaMsgs);
        }
    }

}
