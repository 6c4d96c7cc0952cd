/*
 * Receives replay document errors as an ErrorCode plus a message text.
 */
package com.bokecc.sdk.mobile.live.replay;

import com.bokecc.sdk.mobile.live.Exception.ErrorCode;

/**
 * 回放文档错误回调: DOC_LOAD_FAILED 文档框架加载失败, DOC_PAGE_INFO_FAILED 页面信息获取失败
 */
public interface ReplayErrorListener {

    void onError(ErrorCode code, String msg);
}
