/*
 * Logs an animation slide change, applies any pending animation instruction, resets the
 * page-change state to 0, then posts a listener callback to the view.
 */
package com.bokecc.sdk.mobile.live.widget;

import com.bokecc.sdk.mobile.live.logging.ELog;

class AnimationSliderTask implements Runnable {
    final DocWebView webView;
    final int position;

    AnimationSliderTask(DocWebView webView, int position) {
        this.webView = webView;
        this.position = position;
    }

    @Override
    public void run() {
        ELog.e(DocWebView.TAG, "JavascriptInterface dp animationSliderChange:" + position);
        if (webView.currentAnimationJsInstruct != null) {
            // The instruction is cleared only when applied, so a failed attempt keeps it for a
            // later run.
            if (webView.doAnimationChange(webView.currentAnimationJsInstruct)){
                webView.currentAnimationJsInstruct = null;
            }
        }

        // back to the idle page change state
        webView.pageChangeState.set(0);
        webView.post(new AnimationSliderCallback(this));
    }
}
