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
import com.bokecc.sdk.mobile.live.pojo.SettingInfo;
import com.bokecc.sdk.mobile.live.pojo.TeacherInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * DWLive回调接口
 */
public interface DWLiveListener {

    void onHistoryQuestionAnswer(List<Question> historyQuestions, List<Answer> historyAnswers);

    void onQuestion(Question question);

    /**
     * 发布问答的回调
     *
     * @param status 发布问答的状态
     */
    void onPublishQuestion(String status);

    void onAnswer(Answer answer);

    void onLiveStatus(DWLive.PlayStatus playStatus);

    /**
     * EndStreamTask calls this on a pool thread after liveEnded is set, RTC is disposed and a 500
     * ms pause has passed. endNormal is true when the server field is missing or cannot be parsed.
     * The play status is already PREPARING when this arrives.
     */
    void onStreamEnd(boolean endNormal);

    void onHistoryChatMessage(ArrayList<ChatMessage> chatMessages);

    void onPublicChatMessage(ChatMessage chatMessage);

    /**
     * 发送聊天消息是否成功
     *
     * @param msgStatus 消息的状态
     */
    void onChatMessageStatus(String msgStatus);

    /**
     * 被禁言用户发的聊天消息
     *
     * @param chatMessage 聊天消息
     */
    void onSilenceUserChatMessage(ChatMessage chatMessage);

    void onBanChat(int time);

    void onUnBanChat(int time);

    void onBanDeleteChat(String msgId);

    void onPrivateChat(PrivateChatInfo privateChatInfo);

    void onPrivateChatSelf(PrivateChatInfo privateChatInfo);

    void onUserCountMessage(int userCount);

    void onOnlineTeachers(List<TeacherInfo> teacherInfos);

    /**
     * 文档发生切换
     *
     * @param docName 文档名
     * @param page    文档的页码
     * @param docId   文档ID
     * @param step    可动画的步数
     * @param maxstep 最大的步数
     * @param pagenum 总页数
     */
    void onPageChange(String docName, String page, int step, int maxstep, int docId, int pagenum);

    /**
     * 回应
     *
     * @param info 接收到的信息
     */
    void onNotification(String info);

    void onSwitchSource(String source);

    /**
     * 主播切换为视频模式或文档模式
     *
     * @param isShowVideo 判断是否为视频直播
     */
    void onSwitchVideoDoc(boolean isShowVideo);

    void onRoomSettingInfo(SettingInfo settingInfo);

    void onHistoryBroadcastMsg(ArrayList<BroadCastMsg> broadCastMsgs);

    /**
     * 收到大喇叭消息回调
     *
     * @param msgInfo 大喇叭消息
     */
    void onBroadcastMsg(String msgInfo);

    void onInformation(String info);

    /**
     * AuthorizedTask and PublishStreamTask call this on pool threads, not the UI thread. For play
     * URL failures, DWLive has already been stopped when this arrives. History parse errors arrive
     * as PROCESS_FAIL.
     */
    void onException(DWLiveException exception);

    /**
     * Called on a pool thread after history and docs have been requested, and never while RTC
     * speaking is active. lines is the host count for the current SSL setting. selectList is the
     * multi-quality list when the room's multi-quality value is 1, and the single quality list
     * otherwise.
     */
    void onInitFinished(int lines, List<QualityInfo> selectList);

    void onKickOut(int reason);

    /**
     * @param playTime 用户已观看视频的总时间
     */
    void onLivePlayedTime(int playTime);

    /**
     * @param e exception
     */
    void onLivePlayedTimeException(Exception e);

    /**
     * @param isPlayBack true是回放，false是直播
     */
    void isPlayedBack(boolean isPlayBack);

    /**
     * 统计参数
     */
    void onStatisticsParams(Map<String, String> statisticsParams);

    /**
     * 其他消息
     */
    void onCustomMessage(String content);

    /**
     * 禁止当前用户观看直播
     * @param streamid, 禁播用户的流id
     */
    void onBanStream(String streamid);

    /**
     * 取消禁播
     */
    void onUnbanStream();

    /**
     * 公告
     * @param isShow 是否显示
     * @param content 公告内容
     */
    void onAnnouncement(boolean isShow, String content);

    /**
     *点名
     */
    void onRollCall(int time);

    /**
     * 开始抽奖
     * @param lotteryInfo 抽奖信息
     */
    void onStartLottery(String lotteryInfo);

    /**
     * 抽中了
     * @param isWin 是否中奖
     * @param userId 中奖用户id
     * @param userName 中奖用户名
     * @param avatar 中奖用户头像
     */
    void onLotteryResult(boolean isWin, String userId, String userName, String avatar);

    /**
     * 抽奖结束
     * @param lotteryInfo 抽奖信息
     */
    void onStopLottery(String lotteryInfo);

    /**
     * 投票开始
     * @param voteId 投票id
     * @param voteItemNum 投票选项数量
     */
    void onVoteStart(int voteId, int voteItemNum);

    /**
     * 投票结束
     */
    void onVoteStop();

    /**
     * 投票结果
     */
    void onVoteResult(JSONObject jsonObject);

    /**
     * 打赏
     */
    void onPrizeSend(int vneue, String userName, String userDesc);

    /**
     * 问卷发布
     * @param questionnaire 问卷
     */
    void onQuestionnairePublish(QuestionnaireInfo questionnaire);

    /**
     * 问卷结束
     * @param questionnaireId 问卷id
     */
    void onQuestionnaireStop(String questionnaireId);

    /**
     * 问卷统计信息
     * @param statis 问卷统计信息
     */
    void onQuestionnaireStatis(QuestionnaireStatisInfo statis);

    /**
     * 推送外链问卷
     * @param type 外链问卷类型
     * @param content 外链问卷链接
     */
    void onExeternalQuestionnairePublish(String type, String content);

    /**
     * 测验发布
     * @param practice 测验实体类
     */
    void onPracticePublish(PracticeInfo practice);

    /**
     * 测验提交答案结果
     * @param resultInfo 测验提交答案返回结果实体类
     */
    void onPracticeSubmitResult(PracticeSubmitResultInfo resultInfo);

    /**
     * 接收测验统计数据
     * @param statisInfo 测验统计信息
     */
    void onPracticStatis(PracticeStatisInfo statisInfo);

    /**
     * 接收测验排名
     * @param rankInfo 排名信息
     */
    void onPracticRanking(PracticeRankInfo rankInfo);

    /**
     * 测验结束
     * @param practiceId 测验id
     */
    void onPracticeStop(String practiceId);

    /**
     * 测验关闭
     * @param practiceId 测验id
     */
    void onPracticeClose(String practiceId);
}
