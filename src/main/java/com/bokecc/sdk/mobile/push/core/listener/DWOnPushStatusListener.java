/*
 * Callbacks that report push stream status: success, failure with a reason, disconnection,
 * reconnection, close with a reason code, and configuration messages as text.
 */
package com.bokecc.sdk.mobile.push.core.listener;

public interface DWOnPushStatusListener {
    /**
     * 推流成功
     */
    public void onSuccessed();
    /**
     * 推流失败，返回错误原因
     * @param reason
     */
    public void onFailed(String reason);

    public void onDisconnected();
    /**
     * 正在重连
     */
    public void onReconnect();
    /**
     * 关闭流，返回原因
     * @param reason
     */
    public void onClosed(int reason);


    public void onConfigMessage(String message);
}
