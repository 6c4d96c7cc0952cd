/*
 * Sends an animation change to the document WebView as a JavaScript `animationChange` call, but
 * only when the handler is in normal doc mode, and always stores that call string on the handler.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.os.Build;
import android.view.View;

import com.bokecc.sdk.mobile.live.DWLive;
import com.bokecc.sdk.mobile.live.logging.ELog;

class AnimationChangeRunnable implements Runnable {
    final AnimationChangeData data;

    AnimationChangeRunnable(AnimationChangeData data) {
        this.data = data;
    }

    @Override
    public void run() {
        if (data.listener.handler.docModeType == DWLive.DocModeType.NORMAL_MODE) {
            ELog.e("SocketRoomHandler", "收到动画：javascript:animationChange(" + data.animation.toString() + ")");
            // Below SDK 21 the same call is issued through `loadUrl`, whose result cannot be
            // returned.
            if (Build.VERSION.SDK_INT >= 21) {
                data.listener.webView.evaluateJavascript("javascript:animationChange(" + data.animation.toString() + ")", null);
            } else {
                data.listener.webView.loadUrl("javascript:animationChange(" + data.animation.toString() + ")");
            }
            data.listener.webView.setVisibility(View.VISIBLE);
        }
        // Runs in every doc mode, so it overwrites any earlier value with this call, even when the
        // call was not sent.
        data.listener.handler.historyDocChangeInfo = "javascript:animationChange(" + data.animation.toString() + ")";
    }
}
