/*
 * Runs on the WebView's thread after AnimationTask's delay. In normal document mode it logs the
 * message and calls the page's animationChange function with it. In every mode it then records
 * that call as the room handler's pendingScript and clears the saved history, so a later switch
 * back to normal mode replays only the latest animation.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.os.Build;
import android.view.View;

import com.bokecc.sdk.mobile.live.DWLive;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.tencent.smtt.sdk.WebView;

/**
 * 在WebView线程中执行动画脚本
 */
class AnimationScriptRunner implements Runnable {
    final AnimationTask task;


    /**
     * 初始化
     *
     * @param animationTask task
     */
    AnimationScriptRunner(AnimationTask animationTask) {
        task = animationTask;
    }

    @Override
    public void run() {

        if (task.animationListener.roomHandler.docModeType == DWLive.DocModeType.NORMAL_MODE) {
            ELog.e(SocketRoomHandler.class.getSimpleName(), "收到动画：javascript:animationChange(" + task.message.toString() + ")");
            // Below API 21 the script goes through loadUrl; from 21 on, evaluateJavascript is used
            // with no result callback.
            if (Build.VERSION.SDK_INT < 21) {
                task.animationListener.webView.loadUrl("javascript:animationChange(" + task.message.toString() + ")");
            } else {
                ((WebView) task.animationListener.webView).evaluateJavascript("javascript:animationChange(" + task.message.toString() + ")", null);
            }
            ((WebView) task.animationListener.webView).setVisibility(View.VISIBLE);
        }

        //记录最新脚本并清空历史记录
        task.animationListener.roomHandler.pendingScript = "javascript:animationChange(" + task.message.toString() + ")";
        task.animationListener.roomHandler.historyDocChangeInfo = null;
    }
}
