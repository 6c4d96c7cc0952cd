/*
 * Declares the callbacks through which the live SDK hands room events to the app. These cover
 * questions and answers, public, private and history chat with bans, play and stream status,
 * document pages, announcements and broadcasts, lotteries, votes, questionnaires, practice
 * sessions and errors. Every method returns void and has no default body, so an implementer must
 * provide all of them, even as empty methods. Data flows only from the caller to the listener,
 * through the parameters.
 */
package com.bokecc.sdk.mobile.live;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.pojo.Answer;
import com.bokecc.sdk.mobile.live.pojo.BroadCastMsg;
import com.bokecc.sdk.mobile.live.pojo.ChatMessage;
import com.bokecc.sdk.mobile.live.pojo.PracticeInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeRankInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeStatisInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeSubmitResultInfo;
import com.bokecc.sdk.mobile.live.pojo.PrivateChatInfo;
import com.bokecc.sdk.mobile.live.pojo.QualityInfo;
import com.bokecc.sdk.mobile.live.pojo.Question;
import com.bokecc.sdk.mobile.live.pojo.QuestionnaireInfo;
import com.bokecc.sdk.mobile.live.pojo.QuestionnaireStatisInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 直播状态监听器
 */
public interface DWLiveListener {

	void onQuestion(Question question);

	void onPublishQuestion(String id);
	/**
	 * 得到问答信息回调
	 */
	void onAnswer(Answer answer);

	void onLiveStatus(DWLive.PlayStatus status);

	void onStreamEnd(boolean ppt);

	void onHistoryChatMessage(ArrayList<ChatMessage> chatHistories);

	void onPublicChatMessage(ChatMessage chatMessage);

	/**
	 * 聊天室被禁言后得到状态回调
	 */
	void onChatMessageStatus(String json);

	void onSilenceUserChatMessage(ChatMessage chatMessage);

	void onBanChat(int banCount);

	void onUnBanChat(int banCount);

	/**
	 * 得到私聊时的消息回调
	 */
	void onPrivateChat(PrivateChatInfo privateChatInfo);

	/**
	 * 接收自己给老师的私聊消息回调
	 */
	void onPrivateChatSelf(PrivateChatInfo privateChatInfo);

	void onUserCountMessage(int userCount);

	/**
	 * Page details arrive as two strings plus four ints for height, width, page and page total.
	 */
	void onPageChange(String pageInfo, String total, int height, int width, int page, int pagetotal);

	/**
	 * 直播公告消息
	 */
	void onNotification(String msg);

	void onSwitchSource(String source);

	void onSwitchVideoDoc(boolean videoDoc);

	void onHistoryBroadcastMsg(ArrayList<BroadCastMsg> broadCastMsgList);

	void onBroadcastMsg(String msg);

	void onInformation(String pptInfoJson);

	/**
	 * 异常回调
	 */
	void onException(DWLiveException exception);

	/**
	 *
	 * @param viewcount 可选清晰度数量
	 */
	void onInitFinished(int viewcount, List<QualityInfo> qualityInfos);

	void onKickOut(int msg);

	void onLivePlayedTime(int playedTime);

	/**
	 * Takes java.lang.Exception rather than DWLiveException, so played-time failures arrive
	 * separately from onException.
	 */
	void onLivePlayedTimeException(java.lang.Exception exception);

	void isPlayedBack(boolean backgroundPlay);

	/**
	 * A final modifier on an interface parameter binds nothing; implementations may declare it or
	 * leave it off.
	 */
	void onStatisticsParams(final Map<String, String> statisticsMap);

	void onCustomMessage(String message);

	void onBanStream(String barrage);

	void onUnbanStream();

	void onAnnouncement(boolean enable, String content);

	void onRollCall(int duration);

	void onStartLottery(String lotteryId);

	/**
	 * A single call carries both the winner flag and the winner's image, name and prize name
	 * strings.
	 */
	void onLotteryResult(boolean isWinner, String winnerImg, String winnerName, String winnerPrizeName);

	void onStopLottery(String lotteryId);

	/**
	 * Vote start delivers only two ints, while onVoteResult hands over a raw JSONObject that the
	 * implementer must read fields from.
	 */
	void onVoteStart(int voteId, int voteNum);

	void onVoteStop();

	void onVoteResult(JSONObject jsonObject);

    void onPrizeSend(int prize, String prizeName, String viewerName);

    void onQuestionnairePublish(QuestionnaireInfo quesList);

    void onQuestionnaireStop(String public_id);

    void onQuestionnaireStatis(QuestionnaireStatisInfo result);

    void onExeternalQuestionnairePublish(String public_id, String url);

	void onPracticePublish(PracticeInfo info);

	void onPracticeSubmitResult(PracticeSubmitResultInfo result);

	void onPracticStatis(PracticeStatisInfo info);

	void onPracticRanking(PracticeRankInfo info);

	/**
	 * Stop and close are separate callbacks, each receiving only the practice id string.
	 */
	void onPracticeStop(String id);

	void onPracticeClose(String id);
}
