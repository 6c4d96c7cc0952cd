package com.bokecc.sdk.mobile.live;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.pojo.Answer;
import com.bokecc.sdk.mobile.live.pojo.BroadCastMsg;
import com.bokecc.sdk.mobile.live.pojo.ChatMessage;
import com.bokecc.sdk.mobile.live.pojo.PracticeInfo;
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
 * 直播监听器
 */
public interface DWLiveListener {

    /**
     * 收到问题
     * 
     * @param question Question对象
     */
    void onQuestion(Question question);

    /**
     * 收到发布问题消息
     *
     * @param questionString 发布的问题
     */
    void onPublishQuestion(String questionString);

    /**
     * 收到回复
     * 
     * @param answer Answer对象
     */
    void onAnswer(Answer answer);

    /**
     * 播放状态变更时会回调
     *
     * @param playStatus 播放状态
     */
    void onLiveStatus(DWLive.PlayStatus playStatus);

    /**
     * 收到直播结束消息
     *
     * @param endFlag 直播结束
     */
    void onStreamEnd(boolean endFlag);

    /**
     * 历史公聊
     *
     * @param chatMsgs 已发送的消息
     */
    void onHistoryChatMessage(ArrayList<ChatMessage> chatMsgs);

    /**
     * 收到公聊消息
     *
     * @param chatMessage 收到的消息
     */
    void onPublicChatMessage(ChatMessage chatMessage);

    /**
     * @param error 聊天发送状况
     *              SEND_CHATMESSAGE_STATUS_OK:"0"
     *              SEND_CHATMESSAGE_STATUS_ILLEGAL:"1"
     *              SEND_CHATMESSAGE_STATUS_REPEATED:"2"
     *              SEND_CHATMESSAGE_STATUS_SEND_FLOWERS:"3"
     *              SEND_CHATMESSAGE_STATUS_INVALID:"4"
     *              SEND_CHATMESSAGE_STATUS_TURN_OFF:"5"
     *              SEND_CHATMESSAGE_STATUS_UNSEND:"6"
     *              SEND_CHATMESSAGE_STATUS_NO_PRIVILEGE:"7"
     */
    void onChatMessageStatus(String error);

    /**
     * @param chatMessage 禁言消息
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
     * 禁止某个ID聊天（黑名单功能）
     *
     * @param userId 禁言用户Id
     */
    void onBanChat(int userId);

    /**
     * 取消禁止某个ID聊天（黑名单功能）
     *
     * @param userId 取消禁言用户Id
     */
    void onUnBanChat(int userId);

    /**
     * 私聊信息
     *
     * @param privateChatInfo 收到的私聊消息
     */
    void onPrivateChat(PrivateChatInfo privateChatInfo);

    /**
     * 自己发送给某人的私聊信息
     *
     * @param privateChatInfo 发送的私聊消息
     */
    void onPrivateChatSelf(PrivateChatInfo privateChatInfo);

    /**
     * 在线人数消息
     *
     * @param userCount 在线用户
     */
    void onUserCountMessage(int userCount);

    /**
     * 收到直播端切换白板文档消息
     *
     * @param docId     文档ID
     * @param docName   白板文档名
     * @param width     文档宽度
     * @param height    文档高度
     * @param pageIndex 所切换的页码
     * @param totalPage 总页数
     */
    void onPageChange(String docId, String docName, int width, int height, int pageIndex, int totalPage);

    /**
     * 收到提示消息
     *
     * @param prompt 提示消息
     */
    void onNotification(String prompt);

    /**
     * 切换线路时回调此方法,切线成功会回调一个可用的线路,该线路有可能和切线时的线路相同
     *
     * @param switchSource 流媒体清晰度
     */
    void onSwitchSource(String switchSource);

    /**
     * 切换白板和视频时会回调此方法,当视频在顶层时会回调true,白板在顶层时会回调false
     *
     * @param videoDoc 视频在顶层标志位 true:显示视频 false:显示标注(可能为白板)
     */
    void onSwitchVideoDoc(boolean videoDoc);

    /**
     * 返回历史广播消息
     *
     * @param broadCastMsgs 广播消息
     */
    void onHistoryBroadcastMsg(ArrayList<BroadCastMsg> broadCastMsgs);

    /**
     * 收到广播消息
     *
     * @param userId 收到的消息
     */
    void onBroadcastMsg(String userId);

    /**
     * 返回关于直播的信息
     *
     * @param information 直播信息
     */
    void onInformation(String information);

    /**
     * 异常回调，不回调的返回码：10000(过期)，20000(失败)，30000(公告)，50000(超限)，90000(warning)
     *
     * @param dwException 异常类
     */
    void onException(DWLiveException dwException);

    /**
     * 流媒体初始化完成
     *
     * @param defaultQualityIndex 初始定义Index
     * @param qualities           线路列表
     */
    void onInitFinished(int defaultQualityIndex, List<QualityInfo> qualities);

    /**
     * 管理员将该用户踢出直播间
     *
     * @param kickType 踢出类型 2：踢出，5：结束
     */
    void onKickOut(int kickType);

    /**
     * 已播放时长回调
     *
     * @param playedTime 已播放的ms时间
     */
    void onLivePlayedTime(int playedTime);

    /**
     * 异常通知
     *
     * @param e 异常
     */
    void onLivePlayedTimeException(Exception e);

    /**
     * 是否在回放当中
     *
     * @param block 是否回放
     */
    void isPlayedBack(boolean block);

    /**
     * 统计参数
     */
    void onStatisticsParams(Map<String, String> statisticsParams);

    /**
     * 可用于自定义消息()
     *
     * @param customMessage 自定义信息
     */
    void onCustomMessage(String customMessage);

    /**
     * 禁播流
     *
     * @param reason 播放结束提示
     */
    void onBanStream(String reason);

    /**
     * 解禁流
     */
    void onUnbanStream();

    /**
     * 公告消息
     *
     * @param isAnnounce 公告是否开启
     * @param message    公告消息类
     */
    void onAnnouncement(boolean isAnnounce, String message);

    /**
     * 点名消息
     * @param stamp 点名时间戳
     */
    void onRollCall(int stamp);


    /**
     * 开始抽奖
     *  @param stamp 抽奖消息的时间戳
     */
    void onStartLottery(String stamp);


    /**
     * 抽奖结果
     * @param isWinner 是否中奖
     * @param lotteryCode 中奖码
     * @param lotteryId 抽奖编号
     * @param viewerName 中奖者名称
     */
    void onLotteryResult(boolean isWinner, String lotteryCode, String lotteryId, String viewerName);


    /**
     * 抽奖结束
     * @param stamp
     */
    void onStopLottery(String stamp);

    /**
     * 投票开启回调
     * @param voteCount 选项个数
     * @param voteType 投票类型
     */
    void onVoteStart(int voteCount, int voteType);

    /**
     * 投票结束回调
     */
    void onVoteStop();

    /**
     * 投票结果回调
     * @param data
     *
     */
    void onVoteResult(JSONObject data);

    /**
     * 领取红包回调
     * @param type 1:红包；2：现金
     * @param viewerId 领取者ID
     * @param viewerName 领取者名称
     */
    void onPrizeSend(int type, String viewerId, String viewerName);

    /**
     * 问卷调查开始
     */
    void onQuestionnairePublish(QuestionnaireInfo data);

    /**
     * 问卷调查结束
     *
     * @param id 问卷id
     */
    void onQuestionnaireStop(String id);

    /**
     * 问卷统计
     */
    void onQuestionnaireStatis(QuestionnaireStatisInfo questionnaireStatisInfo);

    /**
     * 外部问卷发布
     *
     * @param questionnaireUrl 外部问卷链接
     * @param questionnaireTitle 外部问卷标题
     */
    void onExeternalQuestionnairePublish(String questionnaireUrl,String questionnaireTitle);


    /**
     * 课堂练习发布
     *
     * @param data
     */
    void onPracticePublish(PracticeInfo data);

    /**
     * 回答提交结果
     *
     * @param practiceSubmitResultInfo
     */
    void onPracticeSubmitResult(PracticeSubmitResultInfo practiceSubmitResultInfo);

    /**
     * 统计结果广播
     *
     * @param practiceStatisInfo
     */
    void onPracticStatis(PracticeStatisInfo practiceStatisInfo);

    /**
     * 让学生停止答题
     *
     * @param practiceId
     */
    void onPracticeStop(String practiceId);

    /**
     * 结束课堂练习广播
     *
     * @param practiceId
     */
    void onPracticeClose(String practiceId);

}
