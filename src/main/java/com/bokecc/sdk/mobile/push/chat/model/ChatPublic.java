package com.bokecc.sdk.mobile.push.chat.model;

/**
 * used for chat model, mainly for data encapsulation
 * <p>
 * 用于chat的model，主要用于数据封装
 */

public class ChatPublic {

    /**
     * Message to everyone, so it has a sender but no recipient.
     */
    private ChatUser from;
    private ChatMsg msg;

    public ChatUser getFrom() {
        return from;
    }

    public void setFrom(ChatUser from) {
        this.from = from;
    }

    public ChatMsg getMsg() {
        return msg;
    }

    public void setMsg(ChatMsg msg) {
        this.msg = msg;
    }

}
