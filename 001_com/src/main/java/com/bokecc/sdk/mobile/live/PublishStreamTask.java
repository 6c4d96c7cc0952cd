/*
 * Reacts to a stream start by marking the live as started, waiting a second, and then fetching the
 * play URL. If the fetch fails, the live is stopped and the listener is told through onException.
 */
package com.bokecc.sdk.mobile.live;

import android.util.Log;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.logging.ELog;

import java.io.IOException;

import org.json.JSONException;

/**
 * 开始直播
 */
class PublishStreamTask implements Runnable{

    final PublishStreamListener listener;

    PublishStreamTask(PublishStreamListener listener){
        this.listener = listener;
    }

    @Override
    public void run() {
        ELog.i(DWLive.TAG, "onPublishStream...");
        listener.live.markLiveStart();
        try {
            // Leaves one second between the start mark and the play-URL request.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Log.e(DWLive.TAG, e.getMessage());
        }
        try {
            // Passes true when the room delay time is 0, and false otherwise.
            listener.live.requestPlayUrl((listener.live.getRoomInfo().getDelayTime() == 0));
        } catch (JSONException e) {
            // Each failure path calls stop before notifying the listener. JSON and IO errors are
            // both reported as GET_PLAY_URL_FAILED, while a DWLiveException is passed on
            // unchanged.
            listener.live.stop();
            ELog.e(DWLive.TAG, "Catch JSONException, Call DWLive.stop");
            if (listener.live.listener != null) {
                listener.live.listener.onException(new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败"));
            }
        } catch (IOException e) {
            listener.live.stop();
            ELog.i(DWLive.TAG, "Catch IOException, Call DWLive.stop");
            if (listener.live.listener != null) {
                listener.live.listener.onException(new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败"));
            }
        } catch (DWLiveException e) {
            listener.live.stop();
            ELog.i(DWLive.TAG, "Catch DWLiveException, Call DWLive.stop");
            if (listener.live.listener != null) {
                listener.live.listener.onException(e);
            }
        }

        ThreadPoolManager.getInstance().cancel(this);
    }
}
