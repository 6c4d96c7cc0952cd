/*
 * Callback handed each custom room message as its raw string.
 */
package com.bokecc.sdk.mobile.push.chat.listener;

/**
 * 自定义消息
 */
public interface OnCustomMsgListener {

    void onReceived(String customMsg);
}
