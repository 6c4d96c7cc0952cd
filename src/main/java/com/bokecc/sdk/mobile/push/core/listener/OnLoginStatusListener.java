/*
 * Callback for the push login outcome: success, or failure carrying a DWPushException.
 */
package com.bokecc.sdk.mobile.push.core.listener;

import com.bokecc.sdk.mobile.push.exception.DWPushException;

/**
 * 推流登录结果 (登录与节点测速完成后)
 */
public interface OnLoginStatusListener {

    void successed();

    void failed(DWPushException e);
}
