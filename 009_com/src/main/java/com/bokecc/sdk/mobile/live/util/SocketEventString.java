/*
 * Holds the fixed string names of socket events for a live room, covering chat, private and public
 * Q&A, drawing, page changes, streaming, notices, kicks, room settings and speaking (连麦). The
 * class has no behaviour or state. Each value is only a key that must match the event name used on
 * the other end.
 */
package com.bokecc.sdk.mobile.live.util;

/**
 * Every field is a static final String set from a literal, so Java inlines the values into the
 * classes that use them; after changing one, recompile those classes too.
 */
public class SocketEventString {

    // 聊天信息
    public static final String CHAT_MESSAGE = "chat_message";
    // 自定义消息
    public static final String CUSTOM_MESSAGE = "custom_message";
    /**
     * This value is separate from CHAT_MESSAGE, and the two strings must stay distinct so that the
     * two events are not mixed up.
     */
    public static final String SILENCE_USER_CHAT_MESSAGE = "silence_user_chat_message";
    // 私聊
    public static final String PRIVATE_QUESTION = "private_question";
    /**
     * This pairs with PRIVATE_QUESTION under the 私聊 heading above.
     */
    public static final String PRIVATE_ANSWER = "private_answer";
    // 在线人数
    public static final String ROOM_USER_COUNT = "room_user_count";
    // 绘图指令
    public static final String DRAW = "draw";
    // 页面切换
    public static final String PAGE_CHANGE = "page_change";
    // 授权
    public static final String AUTHORIZED = "authorized";
    // 提问
    public static final String QUESTION = "question";
    // 回答
    public static final String ANSWER = "answer";
    // 开始推流
    public static final String PUBLISH_STREAM = "publish_stream";
    // 结束推流
    public static final String END_STREAM = "end_stream";
    // 通知信息
    public static final String INFORMATION = "information";
    // 公告
    public static final String NOTIFICATION = "notification";
    // 踢出用户
    public static final String KICK_OUT = "kick_out";
    // 房间设置
    public static final String ROOM_SETTING = "room_setting";
    /**
     * This name has no SPEAK_ prefix, so a search for the SPEAK_* names below will not find it.
     */
    public static final String ACCEPT_SPEAK = "accept_speak";
    // 连麦用户列表
    public static final String SPEAK_PEER_LIST = "speak_peer_list";
    // 连麦消息
    public static final String SPEAK_MESSAGE = "speak_message";
    // 停止连麦
    public static final String SPEAK_DISCONNECT = "speak_disconnect";

}
