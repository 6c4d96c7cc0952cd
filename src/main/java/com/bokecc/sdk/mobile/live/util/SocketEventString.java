/*
 * String constants naming the socket events the live SDK sends or listens for. Each value is the
 * lowercase form of its constant's name, so a name can be matched directly against an event
 * string.
 */
package com.bokecc.sdk.mobile.live.util;

public class SocketEventString {
    /**
     * Chat events, including a custom message and a chat message for a silenced user.
     */
    public static final String CHAT_MESSAGE = "chat_message";
    public static final String CUSTOM_MESSAGE = "custom_message";
    public static final String SILENCE_USER_CHAT_MESSAGE = "silence_user_chat_message";
    /**
     * One-to-one question, chat and answer events; PRIVATE_CHAT_SELF is kept separate from
     * PRIVATE_CHAT.
     */
    public static final String PRIVATE_QUESTION = "private_question";
    public static final String PRIVATE_CHAT = "private_chat";
    public static final String PRIVATE_CHAT_SELF = "private_chat_self";
    public static final String PRIVATE_ANSWER = "private_answer";
    public static final String ROOM_USER_COUNT = "room_user_count";
    /**
     * Document events: DRAW carries strokes, PAGE_CHANGE switches pages.
     */
    public static final String DRAW = "draw";
    public static final String PAGE_CHANGE = "page_change";
    public static final String AUTHORIZED = "authorized";
    public static final String QUESTION = "question";
    public static final String ANSWER = "answer";
    public static final String PUBLISH_STREAM = "publish_stream";
    public static final String END_STREAM = "end_stream";
    public static final String INFORMATION = "information";
    public static final String NOTIFICATION = "notification";
    public static final String KICK_OUT = "kick_out";
    public static final String ROOM_SETTING = "room_setting";
    /**
     * Speaking events: accept, peer list, message and disconnect.
     */
    public static final String ACCEPT_SPEAK = "accept_speak";
    public static final String SPEAK_PEER_LIST = "speak_peer_list";
    public static final String SPEAK_MESSAGE = "speak_message";
    public static final String SPEAK_DISCONNECT = "speak_disconnect";

    public static final String BAN_STREAM = "ban_stream";
    public static final String UNBAN_STREAM = "unban_stream";
    public static final String ANNOUNCEMENT = "announcement";

    /**
     * Roll call start and answer.
     */
    public static final String START_ROLLCALL = "start_rollcall";

    public static final String ANSWER_ROLLCALL = "answer_rollcall";

    /**
     * Lottery start, win and stop.
     */
    public static final String START_LOTTERY = "start_lottery";

    public static final String WIN_LOTTERY = "win_lottery";

    public static final String STOP_LOTTERY = "stop_lottery";

    /**
     * Vote start, reply, stop and result.
     */
    public static final String START_VOTE = "start_vote";

    public static final String REPLY_VOTE = "reply_vote";

    public static final String STOP_VOTE = "stop_vote";

    public static final String VOTE_RESULT = "vote_result";

}
