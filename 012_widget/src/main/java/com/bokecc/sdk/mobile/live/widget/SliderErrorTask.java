/*
 * Reports index 2 to the DocWebView listener, if one is set, for the SliderChangeTask that posted
 * it.
 */
package com.bokecc.sdk.mobile.live.widget;

class SliderErrorTask implements Runnable {
    final SliderChangeTask task;

    SliderErrorTask(SliderChangeTask task) {
        this.task = task;
    }

    public void run() {
        if (this.task.docWebView.docViewListener != null) {
            this.task.docWebView.docViewListener.docLoadCompleteFailedWithIndex(2);
        }

    }
}
