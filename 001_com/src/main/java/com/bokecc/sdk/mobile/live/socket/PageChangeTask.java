/*
 * Carries a parsed page change from PageChangeListener and waits 1.3 seconds when the room's delay
 * time is 0, or 3 seconds otherwise. It then posts a PageChangeScriptRunner to the WebView and
 * reports the page to the listener.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.util.Log;

import com.bokecc.sdk.mobile.live.DWLive;
import com.bokecc.sdk.mobile.live.DWLiveListener;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

class PageChangeTask implements Runnable {
    final PageChangeListener pageListener;
    final JSONObject message;
    final PageInfo pageInfo;
    final int width;
    final int height;

    PageChangeTask(PageChangeListener pageChangeListener, JSONObject message, PageInfo pageInfo, int width, int height) {
        this.pageListener = pageChangeListener;
        this.message = message;
        this.pageInfo = pageInfo;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        try {
            if (DWLive.getInstance().getRoomInfo().getDelayTime() == 0) {
                Thread.sleep(1300);
            } else {
                Thread.sleep(3000);
            }
        } catch (InterruptedException e) {
            Log.e("SocketRoomHandler", e.getMessage());
        }

        ((WebView) pageListener.webView).post(new PageChangeScriptRunner(this));

        DWLiveListener tempListener = pageListener.listener;
        if (tempListener != null) {
            tempListener.onPageChange(pageInfo.getDocId(), pageInfo.getFileName(), width, height,
                    pageInfo.getPageIndex(), pageInfo.getTotalPage());
        }
    }
}
