/*
 * Applies a page change on the WebView's thread. Only in normal document mode is changePage
 * called. In every mode the change is kept as a pageChange script in the room handler's
 * pendingScript and the saved history is cleared, so switching back to normal mode shows this
 * page.
 */
package com.bokecc.sdk.mobile.live.socket;

import com.bokecc.sdk.mobile.live.DWLive;
import com.bokecc.sdk.mobile.live.logging.ELog;

/**
 * 在WebView线程中执行翻页
 */
class PageChangeScriptRunner implements Runnable {
    final PageChangeTask task;

    PageChangeScriptRunner(PageChangeTask pageChangeTask) {
        task = pageChangeTask;
    }

    @Override
    public void run() {

        if (task.pageListener.roomHandler.docModeType == DWLive.DocModeType.NORMAL_MODE) {
            ELog.e(SocketRoomHandler.class.getSimpleName(), "receive change page action：" + task.message.toString());
            task.pageListener.webView.changePage(task.message.toString());
        }

        task.pageListener.roomHandler.pendingScript = "javascript:pageChange(" + task.message.toString() + ")";
        // 翻页后清空缓存
        task.pageListener.roomHandler.historyDocChangeInfo = null;
    }
}
