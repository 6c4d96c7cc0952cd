package com.bokecc.sdk.mobile.live;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.pojo.Answer;
import com.bokecc.sdk.mobile.live.pojo.BroadCastMsg;
import com.bokecc.sdk.mobile.live.pojo.ChatMessage;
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
 * 直播回调监听接口
 */
public interface DWLiveListener {

    /**
     * 广播问题通知
     *
     * @param question
     */
    void onQuestion(Question question);

    /**
     * 发布问题错误回调（例如上一个问题没有处理完成就回答另一个问题，在结束处理上一个问题前无法发布另一个问题）
     *
     * @param errorInfo
     */
    void onPublishQuestion(String errorInfo);

    /**
     * 广播回答通知
     *
     * @param answer
     */
    void onAnswer(Answer answer);

    /**
     * 视频状态回调
     *
     * @param playStatus 视频状态 PUBLISH 推流中 STOP 停止推流
     */
    void onLiveStatus(DWLive.PlayStatus playStatus);

    /**
     * 流结束
     *
     * @param isPlayBack 是否点播
     */
    void onStreamEnd(boolean isPlayBack);

    /**
     * 历史聊天信息
     *
     * @param chatMessageArray
     */
    void onHistoryChatMessage(ArrayList<ChatMessage> chatMessageArray);

    /**
     * 广播消息通知
     *
     * @param chatMessage
     */
    void onPublicChatMessage(ChatMessage chatMessage);

    /**
     * 接收到禁言用户的消息通知
     */
    void onSilenceUserChatMessage(ChatMessage chatMessage);

    /**
     * 广播私聊问题通知
     *
     * @param chatMessage
     */
    void onPrivateQuestionChatMessage(ChatMessage chatMessage);

    /**
     * 广播私聊回答通知
     *
     * @param chatMessage
     */
    void onPrivateAnswerChatMessage(ChatMessage chatMessage);

    /**
     * JS给其他人发送的私聊消息
     *
     * @param privateChatInfo
     */
    void onPrivateChat(PrivateChatInfo privateChatInfo);

    /**
     * JS给自己发送的私聊消息
     *
     * @param privateChatInfo
     */
    void onPrivateChatSelf(PrivateChatInfo privateChatInfo);

    /**
     * 用户进出统计
     *
     * @param userCount
     */
    void onUserCountMessage(int userCount);

    /**
     * 文档切换通知
     *
     * @param docId        当前文档id
     * @param docName      当前文档名称
     * @param pageIndex    当前页码
     * @param docTotalPage 文档总页数
     */
    void onPageChange(String docId, String docName, int pageIndex, int docTotalPage);

    /**
     * 消息通知
     *
     * @param message
     */
    void onNotification(String message);

    /**
     * 主播切换回调
     *
     * @param asset
     */
    void onSwitchSource(String asset);

    /**
     * 历史广播消息通知
     *
     * @param broadcastMsgArray
     */
    void onHistoryBroadcastMsg(ArrayList<BroadCastMsg> broadcastMsgArray);

    /**
     * 系统广播消息通知
     *
     * @param noticeMessage
     */
    void onBroadcastMsg(String noticeMessage);

    /**
     * sdk提示
     *
     * @param information
     */
    void onInformation(String information);

    /**
     * 统计参数通知
     *
     * @param statisticsParams
     */
    void onStatisticsParams(Map<String, String> statisticsParams);

    /**
     * 直播发生错误后的错误回调
     *
     * @param e
     */
    void onException(DWLiveException e);

    /**
     * 初始化之后的回调
     *
     * @param definition 这里返回的是用户设置的默认码率
     * @param qualitys
     */
    void onInitFinished(int definition, List<QualityInfo> qualitys);

    /**
     * 用户在一端登陆后，如果同一个id账号在另一端登陆则会导致此账号被踢出回调
     */
    void onKickOut(int code);

    /**
     * 获取当前播放时常回调,播放状态下才会有回调
     *
     * @param playedTime
     */
    void onLivePlayedTime(int playedTime);

    /**
     * 获取当前播放时间失败
     *
     * @param e
     */
    void onLivePlayedTimeException(Exception e);

    /**
     * 是否是回放
     *
     * @param isPlayBack
     */
    void isPlayedBack(boolean isPlayBack);

    /**
     * Every callback below is abstract, so each implementing class must provide all of them. The
     * custom message arrives as a raw string and is not parsed here.
     */
    void onCustomMessage(String customMessage);

    void onBanStream(String nickName);

    /**
     * Takes no argument, unlike onBanStream, so the receiver must remember which nickname was
     * banned if it needs it.
     */
    void onUnbanStream();

    /**
     * The flag and the content arrive together. Read the flag before using the content.
     */
    void onAnnouncement(boolean state, String content);

    void onRollCall(int duration);

    void onStartLottery(String endTime);

    /**
     * The result fields arrive as separate values. The end time, like the other lottery and
     * questionnaire times, is a string and is not parsed here.
     */
    void onLotteryResult(boolean status, String winNickName, String code, String endTime);

    void onStopLottery(String endTime);

    /**
     * Vote options arrive only as two ints. Their meaning is left to the implementor.
     */
    void onVoteStart(int choice, int multiple);

    void onVoteStop();

    /**
     * Results are passed as the raw JSONObject, so the receiver reads and validates the fields
     * itself.
     */
    void onVoteResult(JSONObject obj);

    void onQuestionnairePublish(QuestionnaireInfo questionnaireInfo);

    void onQuestionnaireStop(String endTime);

    void onQuestionnaireStatis(QuestionnaireStatisInfo questionnaireStatisInfo);

    /**
     * The method name is spelled exactly as shown. Implementations must match it to override it.
     */
    void onExeternalQuestionnairePublish(String uid, String status);
}
