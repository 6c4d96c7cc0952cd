/*
 * When posted by the animation slider task, notifies the task's web view doc listener, if one is
 * set, with index 2.
 */
package com.bokecc.sdk.mobile.live.widget;

class AnimationSliderCallback implements Runnable{
    final AnimationSliderTask task;

    AnimationSliderCallback(AnimationSliderTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.webView.mDocViewListener != null) {
            task.webView.mDocViewListener.docLoadCompleteFailedWithIndex(2);
        }
    }
}
