/*
 * Handles a slider change by replaying any pending animation instruction on the DocWebView and
 * resetting its page-change state, then posts a DocLoadFailedRunnable to the view.
 */
package com.bokecc.sdk.mobile.live.widget;

import com.bokecc.sdk.mobile.live.logging.ELog;

class SliderChangeRunnable implements Runnable {
    final int value;
    final DocWebView docWebView;

    SliderChangeRunnable(DocWebView docWebView, int value) {
        this.docWebView = docWebView;
        this.value = value;
    }

    @Override
    public void run() {
        ELog.e(DocWebView.TAG, "JavascriptInterface dp animationSliderChange:" + value);
        if (docWebView.currentAnimationJsInstruct != null) {
            // If doAnimationChange returns false, the instruction stays set, so the next slider
            // change tries it again.
            boolean ret = docWebView.doAnimationChange(docWebView.currentAnimationJsInstruct);
            if (ret) {
                //如果执行成功，则清空当前的即时命令
                docWebView.currentAnimationJsInstruct = null;
            }
        }

        // 0: page change idle
        docWebView.pageChangeState.set(0);
        docWebView.post(new DocLoadFailedRunnable(this));
    }
}
