/*
 * Mutable holder for a private chat message: the sending user, the receiving user and the message
 * body with its time. Each field stays null until its setter runs.
 */
package com.bokecc.sdk.mobile.push.chat.model;

/**
 * used for chat model, mainly for data encapsulation
 * <p>
 * 用于chat的model，主要用于数据封装
 */

public class ChatPrivate {

    private ChatUser from;
    private ChatUser to;
    private ChatMsg msg;

    public ChatUser getFrom() {
        return from;
    }

    public void setFrom(ChatUser from) {
        this.from = from;
    }

    public ChatUser getTo() {
        return to;
    }

    public void setTo(ChatUser to) {
        this.to = to;
    }

    public ChatMsg getMsg() {
        return msg;
    }

    public void setMsg(ChatMsg msg) {
        this.msg = msg;
    }
}
