/*
 * Runs on the UI queue after the page reports an animation slider change. It replays a pending
 * animation if the framework accepts it, frees the page-change state, then posts a SliderErrorTask
 * reporting index 2.
 */
package com.bokecc.sdk.mobile.live.widget;

import com.bokecc.sdk.mobile.live.logging.ELog;

class SliderChangeTask implements Runnable {
    final int index;
    final DocWebView docWebView;

    SliderChangeTask(DocWebView docWebView, int index) {
        this.docWebView = docWebView;
        this.index = index;
    }

    public void run() {
        ELog.e(DocWebView.TAG, "JavascriptInterface dp animationSliderChange:" + this.index);
        if (this.docWebView.pendingAnimation != null && this.docWebView.runAnimationChange(this.docWebView.pendingAnimation)) {
            this.docWebView.pendingAnimation = null;
        }

        this.docWebView.pageChangeState.set(0);
        this.docWebView.post(new SliderErrorTask(this));
    }
}
