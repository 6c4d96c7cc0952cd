/*
 * Callback for chat traffic: public messages, private messages with sender and receiver, each
 * flagged when the local user sent it, plus send errors as text.
 */
package com.bokecc.sdk.mobile.push.chat.listener;

import com.bokecc.sdk.mobile.push.chat.model.ChatMsg;
import com.bokecc.sdk.mobile.push.chat.model.ChatUser;

/**
 * 聊天消息: 公聊, 私聊 (isSelf: 自己发出的) 与发送失败
 */
public interface OnChatMsgListener {

    void onReceivedPublic(ChatUser from, ChatMsg msg, boolean isSelf);

    void onReceivedPrivate(ChatUser from, ChatUser to, ChatMsg msg, boolean isSelf);

    void onError(String errorMsg);
}
