/*
 * Sending a danmu ends either in onSuccess or in onFail with a message.
 */
package com.bokecc.sdk.mobile.play;

/**
 * 发送弹幕结果
 */
public interface OnSendDanmuListener {

    void onSuccess();

    void onFail(String msg);
}
