/*
 * Holds the event names that socket listeners subscribe to; the question name is also the one
 * emitted. Each is a compile-time constant, so Java inlines the value into calling classes, and
 * those must be recompiled if it changes. A value must match the server's event name exactly, and
 * several constant names differ from their string values.
 */
package com.bokecc.sdk.mobile.live.socket;

/**
 * 接受事件字符串
 * 
 */
public class SocketEventString {

	/**直播事件*/
	public final static String CHAT_MESSAGE = "chat_message"; 
	/**
	 * The constant name says status manager, but the event string is chat_log_manage.
	 */
	public final static String CHAT_MESSAGE_STATUS_MANAGER = "chat_log_manage"; 
	public final static String CUSTOM_MESSAGE = "custom_message"; 
	public final static String SILENCE_USER_CHAT_MESSAGE = "silence_user_chat_message";
	public final static String PRIVATE_CHAT = "private_chat"; 
	public final static String PRIVATE_CHAT_SELF = "private_chat_self";
	public final static String BAN_CHAT = "ban_chat"; 
	public final static String UNBAN_CHAT = "unban_chat";
	public final static String ROOM_USER_COUNT = "room_user_count"; 
	/**
	 * The value is plural, room_teachers, although the constant is singular.
	 */
	public final static String ROOM_TEACHER = "room_teachers"; 
	public final static String DRAW = "draw"; 
	public final static String PAGE_CHANGE = "page_change"; 
	public final static String ANIMATION_CHANGE = "animation_change"; 
	public final static String AUTHORIZED = "authorized";
	/**
	 * PUBLISH_QUESTION, QUESTION and ANSWER are the three events SocketQaHandler listens for.
	 */
	public final static String PUBLISH_QUESTION = "publish_question"; 
	public final static String QUESTION = "question";
	public final static String ANSWER = "answer";
	public final static String PUBLISH_STREAM = "publish_stream"; 
	public final static String END_STREAM = "end_stream"; 
	/**活动通知*/
	public final static String INFORMATION = "information";
	/**系统通知*/
	public final static String NOTIFICATION = "notification"; 
	public final static String KICK_OUT= "kick_out";
	public final static String ROOM_SETTING = "room_setting";
	/**允许上麦*/
	public final static String ACCEPT_SPEAK = "accept_speak"; 
	public final static String SPEAK_PEER_LIST = "speak_peer_list"; 
	public final static String SPEAK_MESSAGE = "speak_message";
	public final static String SPEAK_DISCONNECT = "speak_disconnect";
	/**
	 * The value ends in third_party while the constant ends in THIRD_PART.
	 */
	public final static String SPEAK_DISCONNECT_THIRD_PART="speak_disconnect_third_party";
	public final static String BAN_STREAM = "ban_stream"; 
	public final static String UNBAN_STREAM = "unban_stream"; 

	/** 互动功能 */
	public final static String ANNOUNCEMENT="announcement";
	public final static String BROADCAST_MSG ="broadcast_msg";
	public final static String CHANGE_NICKNAME="change_nickname";
	public final static String START_ROLLCALL="start_rollcall";
	public final static String ANSWER_ROLLCALL="answer_rollcall";
	public final static String START_LOTTERY="start_lottery";
	public final static String WIN_LOTTERY="win_lottery";
	public final static String STOP_LOTTERY="stop_lottery";
	public final static String START_VOTE="start_vote";
	public final static String REPLY_VOTE="reply_vote";
	public final static String STOP_VOTE="stop_vote";
	public final static String VOTE_RESULT="vote_result";
	public final static String PRIZE_SEND="prize_send";

	/**应用内问卷*/
	public final static String QUESTIONNAIRE_PUBLISH = "questionnaire_publish";
	public final static String QUESTIONNAIRE_PUBLISH_STOP = "questionnaire_publish_stop";
	/**
	 * The constant is spelled EXTERANL while its value reads external.
	 */
	public final static String EXTERANL_QUESTIONNAIRE_PUBLISH = "external_questionnaire_publish";
	public final static String QUESTIONNAIRE_PUBLISH_STATIS = "questionnaire_publish_statis";

	/** 课堂练习*/
	public final static String PRACTICE_PUBLISH = "practice_publish";
	public final static String PRACTICE_STOP = "practice_stop";
	public final static String PRACTICE_CLOSE = "practice_close";
	
	/**切换推流线路*/
	public final static String SWITCH_SOURCE="switch_source";
	
	public final static String START_PUNCH = "start_punch";
	public final static String STOP_PUNCH = "stop_punch";

}
