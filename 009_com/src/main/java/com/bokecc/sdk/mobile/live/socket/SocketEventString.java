/*
 * Fixes the wire names of live-room socket events as string constants, covering chat, questions
 * and answers, whiteboard and page changes, stream control, co-hosting, roll call, lottery, voting
 * and questionnaires. Holding each name in one place means code that emits an event and code that
 * listens for it use the same spelling. The class has no methods or state, and every member is a
 * public static final String. Each value is its constant name in lower case, with one exception:
 * the questionnaire link constant is spelled EXTERANL while its value reads external, so search by
 * value when tracing that event.
 */
package com.bokecc.sdk.mobile.live.socket;

/**
 * Every member is a compile-time constant, so Java copies the string into each class that reads
 * it, and a changed value only reaches those callers once they are rebuilt too.
 */
public class SocketEventString {
	/**
	 * 用户之间的信息
	 */
	public static final String CHAT_MESSAGE = "chat_message";
	
	/**
	 * 自定义信息
	 */
	public static final String CUSTOM_MESSAGE = "custom_message";
	
	/**
	 * 观众禁言消息
	 */
	public static final String SILENCE_USER_CHAT_MESSAGE = "silence_user_chat_message";
	
	/**
	 * Private question event, with the value "private_question" in the same lower-case form as its
	 * name; a listener registered under this name only receives messages whose event string
	 * matches it exactly.
	 */
	public static final String PRIVATE_QUESTION = "private_question";
	
	/**
	 * 私聊信息
	 */
	public static final String PRIVATE_CHAT = "private_chat";
	
	/**
	 * 给自己的私聊信息
	 */
	public static final String PRIVATE_CHAT_SELF = "private_chat_self";
	
	/**
	 * 邀请发言回复
	 */
	public static final String PRIVATE_ANSWER = "private_answer";
	
	/**
	 * 获取同一时间房间内的人数
	 */
	public static final String ROOM_USER_COUNT = "room_user_count";
	
	/**
	 * 画图坐标
	 */
	public static final String DRAW = "draw";
	
	/**
	 * ppt翻页信息
	 */
	public static final String PAGE_CHANGE = "page_change";
	
	/**
	 * ppt点击步骤
	 */
	public static final String ANIMATION_CHANGE = "animation_change";
	
	/**
	 * 用户登录信息（自己调用底层）
	 */
	public static final String AUTHORIZED = "authorized";
	
	/**
	 * 发布了一个问题
	 */
	public static final String PUBLISH_QUESTION = "publish_question";
	
	/**
	 * 查询某个团队的所有问答问题
	 */
	public static final String QUESTION = "question";
	
	/**
	 * 给某个用户进行回答
	 */
	public static final String ANSWER = "answer";
	
	
	/**
	 * 半程发布流
	 */
	public static final String PUBLISH_STREAM = "publish_stream";
	
	/**
	 * 结束直播
	 */
	public static final String END_STREAM = "end_stream";
	
	/**
	 * 用户信息变动通知
	 */
	public static final String INFORMATION = "information";
	
	/**
	 * 活动广播通知
	 */
	public static final String NOTIFICATION = "notification";
	
	/**
	 * 踢人通知
	 */
	public static final String KICK_OUT = "kick_out";
	
	/**
	 * 房间设置改变
	 */
	public static final String ROOM_SETTING = "room_setting";
	
	/**
	 * 接受发言申请
	 */
	public static final String ACCEPT_SPEAK = "accept_speak";
	
	/**
	 * 连麦人列表
	 */
	public static final String SPEAK_PEER_LIST = "speak_peer_list";
	
	/**
	 * 认可了你的连麦申请
	 */
	public static final String SPEAK_MESSAGE = "speak_message";
	
	/**
	 * 连麦结束
	 */
	public static final String SPEAK_DISCONNECT = "speak_disconnect";
	
	/**
	 * 停止讲师和某一个观众的流
	 */
	public static final String BAN_STREAM = "ban_stream";
	
	/**
	 * 恢复讲师和某一个观众的流
	 */
	public static final String UNBAN_STREAM = "unban_stream";
	
	/**
	 * 公告信息
	 */
	public static final String ANNOUNCEMENT = "announcement";
	
	/**
	 * 合并房间广播
	 */
	public static final String BROADCAST_MSG = "broadcast_msg";
	
	/**
	 * 开始点名
	 */
	public static final String START_ROLLCALL = "start_rollcall";
	
	/**
	 * 回复点名
	 */
	public static final String ANSWER_ROLLCALL = "answer_rollcall";
	
	/**
	 * 开始抽奖
	 */
	public static final String START_LOTTERY = "start_lottery";
	
	/**
	 * 中奖
	 */
	public static final String WIN_LOTTERY = "win_lottery";
	
	/**
	 * 停止抽奖
	 */
	public static final String STOP_LOTTERY = "stop_lottery";
	
	/**
	 * 开始投票
	 */
	public static final String START_VOTE = "start_vote";
	
	/**
	 * 回复投票
	 */
	public static final String REPLY_VOTE = "reply_vote";
	
	/**
	 * 结束投票
	 */
	public static final String STOP_VOTE = "stop_vote";
	
	/**
	 * 投票结果
	 */
	public static final String VOTE_RESULT = "vote_result";
	
	/**
	 * 发布问卷
	 */
	public static final String QUESTIONNAIRE_PUBLISH = "questionnaire_publish";
	
	/**
	 * 停止问卷
	 */
	public static final String QUESTIONNAIRE_PUBLISH_STOP = "questionnaire_publish_stop";
	
	/**
	 * 调查问卷链接
	 */
	public static final String EXTERANL_QUESTIONNAIRE_PUBLISH = "external_questionnaire_publish";
	
}
