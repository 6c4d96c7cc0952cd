/*
 * Reports index 2 as a load failure to the DocWebView's listener, reached through the
 * SliderChangeRunnable that posts this runnable.
 */
package com.bokecc.sdk.mobile.live.widget;

class DocLoadFailedRunnable implements Runnable {
    final SliderChangeRunnable sliderChangeRunnable;

    DocLoadFailedRunnable(SliderChangeRunnable sliderChangeRunnable) {
        this.sliderChangeRunnable = sliderChangeRunnable;
    }

    @Override
    public void run() {
        // With no listener set, the report is dropped.
        if (sliderChangeRunnable.docWebView.mDocViewListener != null) {
            sliderChangeRunnable.docWebView.mDocViewListener.docLoadCompleteFailedWithIndex(2);
        }
    }
}
