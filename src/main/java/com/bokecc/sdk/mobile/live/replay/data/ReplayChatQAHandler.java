/*
 * Fetches a replay's chat log, questions and answers in one blocking request, parses them and
 * passes them to the DWLiveReplayListener. requestChatQa retries on a null response, then reads
 * datas.meta and parses chat, questions and answers, then makes the question-answer callback, in
 * that order. Answers can only attach to questions already in questionMap, so question parsing
 * must come first. Chat messages and question-answer pairs each end up in a TreeSet ordered by the
 * comparator their message classes supply.
 */
package com.bokecc.sdk.mobile.live.replay.data;

import android.util.Log;

import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.logging.ELog;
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

/**
 * 回放相关聊天和问答请求和解析
 * 
 */
public class ReplayChatQAHandler {

  private String TAG="ReplayChatQAHandler";
  /**
   * 请求参数列表
   */
  private Map<String, String> params;

  /**
   * Retries used by requestChatQa; only setReplayParams sets it back to 0, so retries spent in one
   * call count against later calls too.
   */
  private int frequency=0;


  /**
   * 聊天信息列表
   */

  private TreeSet<ReplayChatMsg> chatMsgs;
  /**
   * 问答模块（用于同步问题和回答消息）
   */
  private Map<String, ReplayQAMsg> questionMap;
  /**
   * 排序后的问答模块
   */

  private TreeSet<ReplayQAMsg> questionAnswers;

  private DWLiveReplayListener listener;

  public void setReplayParams(Map<String, String> params) {
    this.params = params;
    this.frequency = 0;
  }


  /**
   * JSON errors from the body or from the parse helpers are not caught here and propagate to the
   * caller.
   */
  public void requestChatQa(DWLiveReplayListener listener) throws JSONException{
    this.listener = listener;
    if (params == null) {
      Log.e(TAG, "params is null, not requestChatQa");
      return;
    }

    String Url =
            "https://view.csslcloud.net/api/view/replay/v2/chatqa/info?"
                    + HttpUtil.createQueryString(params);


    String result = DWHttpRequest.retrieve(Url,10000);

    if (result == null) {
      ELog.e(TAG, "获取回放聊天问答信息失败, result == null");
      // Retries by recursion with the same listener: frequency 0, 1 and 2 each allow one more
      // call, so at most four requests are made before giving up with only a log line.
      if (frequency<3) {
        ELog.e(TAG,"request chat&qa data failed, try again");
        frequency++;
        requestChatQa(listener);
      } else {
        ELog.e(TAG,"request chat&qa data error");
      }
      return;
    }

    JSONObject replayInfosJsonObject = new JSONObject(result);
    boolean isSuccess = replayInfosJsonObject.getBoolean("success");
    if (!isSuccess) {
      ELog.e(TAG, "解析回放聊天问答信息失败, success = false");
      return;
    }

    JSONObject datas = replayInfosJsonObject.getJSONObject("datas");
    JSONObject metas = datas.getJSONObject("meta");
    JSONArray chatMsgJsonArray = metas.getJSONArray("chatLog");
    parseChatMsgs(chatMsgJsonArray);
    JSONArray questionMsgArray = metas.getJSONArray("question");
    parseQuestions(questionMsgArray);
    JSONArray answerMsgArray = metas.getJSONArray("answer");
    parseAnswers(answerMsgArray);
    notifyQuestionAnswers();
  }

  /**
   * 解析聊天信息并回调
   *
   * @param chatMsgJsonArray
   * @throws JSONException
   */
  private void parseChatMsgs(JSONArray chatMsgJsonArray)
          throws JSONException {
    // The comparator is a fresh ReplayChatMsg instance; a message the comparator judges equal to
    // one already in the set is not added.
    chatMsgs = new TreeSet<ReplayChatMsg>(new ReplayChatMsg());
    for (int i = 0; i < chatMsgJsonArray.length(); i++) {
      ReplayChatMsg chatMsg = new ReplayChatMsg(chatMsgJsonArray.getJSONObject(i));
      // A failing add is logged and skipped so one bad entry does not stop the rest;
      // JSONExceptions from building the message are not caught.
      try {
        chatMsgs.add(chatMsg);
      }catch (Exception e){
        ELog.e(TAG, "add chatMsg exception:" + chatMsgJsonArray.getJSONObject(i).toString());
        ELog.e(TAG, "parseChatMsg:" + e.getLocalizedMessage());
      }
    }
    if (listener != null) {
      listener.onChatMessage(chatMsgs);
    }
  }

  /**
   * 解析问题列表
   *
   * @param questionMsgArray
   * @throws JSONException
   */
  private void parseQuestions(JSONArray questionMsgArray) throws JSONException {
    questionMap = new HashMap<String, ReplayQAMsg>();
    for (int i = 0; i < questionMsgArray.length(); i++) {
      ReplayQAMsg qaMsg = new ReplayQAMsg();
      qaMsg.setQuestionMsg(questionMsgArray.getJSONObject(i));
      // Keyed by question id; a later question with the same id replaces the earlier one.
      questionMap.put(qaMsg.getReplayQuestionMsg().getQuestionId(), qaMsg);
    }
  }

  /**
   * 解析答案列表（跳过私密回答）
   *
   * @param answerMsgArray
   * @throws JSONException
   */
  private void parseAnswers(JSONArray answerMsgArray) throws JSONException {
    for (int i = 0; i < answerMsgArray.length(); i++) {
      final int isPrivate = answerMsgArray.getJSONObject(i).getInt("isPrivate");
      // Answers with isPrivate equal to 1 are dropped, as are answers whose encryptId matches no
      // question id in the map.
      if (isPrivate != 1) {
        String encrypId = answerMsgArray.getJSONObject(i).getString("encryptId");
        if (questionMap.get(encrypId) != null) {
          questionMap.get(encrypId).setAnswerMsg(answerMsgArray.getJSONObject(i));
        }
      }
    }
  }

  /**
   * 排序问答列表（已经做好关联工作）并回调
   */
  private void notifyQuestionAnswers() {
    // The pairs are re-sorted by ReplayQAMsg's comparator, since HashMap values come in no set
    // order.
    questionAnswers = new TreeSet<ReplayQAMsg>(new ReplayQAMsg());
    questionAnswers.addAll(questionMap.values());
    if (listener != null) {
      listener.onQuestionAnswer(questionAnswers);
    }
  }
}
