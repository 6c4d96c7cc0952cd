package com.bokecc.sdk.mobile.push.chat.model;

/**
 * used for chat model, mainly for data encapsulation
 * <p>
 * 用于chat的model，主要用于数据封装
 */

public class ChatMsg {

    private String msg;
    /**
     * Time is kept as the string it was set with; nothing here parses or checks it.
     */
    private String time;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
