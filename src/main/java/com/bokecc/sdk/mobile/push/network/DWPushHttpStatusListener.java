/*
 * Callback for a push HTTP request: response text on success, or an error code and message.
 */
package com.bokecc.sdk.mobile.push.network;

/**
 * 网络请求结果回调 (在主线程)
 */
public interface DWPushHttpStatusListener {

    void onSuccessed(String result);

    void onFailed(int errorCode, String message);
}
