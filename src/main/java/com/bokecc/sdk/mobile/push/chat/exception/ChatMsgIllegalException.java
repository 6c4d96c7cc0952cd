/*
 * Checked exception for an illegal chat message; the text is kept in its own field for getMsg(),
 * not passed to Exception.
 */
package com.bokecc.sdk.mobile.push.chat.exception;

/**
 *
 * 描述 消息发送非法异常类
 */

public class ChatMsgIllegalException extends Exception {

    String msg;

    public ChatMsgIllegalException(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
