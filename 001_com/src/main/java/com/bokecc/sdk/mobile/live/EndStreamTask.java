/*
 * Processes the end of a stream off the socket thread. It marks the live as ended and disposes any
 * co-hosting client. After a short pause it resets the status to PREPARING and reports whether the
 * stream ended normally.
 */
package com.bokecc.sdk.mobile.live;

import android.util.Log;

import com.bokecc.sdk.mobile.live.logging.ELog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 停止直播
 */
class EndStreamTask implements Runnable{

    final EndStreamListener listener;

    final String data;

    EndStreamTask(EndStreamListener listener, String data){
        this.listener = listener;
        this.data = data;
    }

    @Override
    public void run() {
        ELog.i(DWLive.TAG, "onEndStream...");
        listener.live.liveEnded = true;
        // 直播结束，停止连麦
        if (listener.live.rtcClient != null) {
            listener.live.rtcClient.dispose();
        }
        try {
            // Waits 500 ms after disposing the co-hosting client before the play status is
            // changed.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Log.e(DWLive.TAG, e.getMessage());
        }
        listener.live.playStatus = DWLive.PlayStatus.PREPARING;
        // The default is true, so a payload that cannot be parsed reports a normal end. For
        // example, {"value":{"endNormal":false}} yields false, while a JSON or null failure keeps
        // true.
        boolean endNormal = true;
        try {
            endNormal = new JSONObject(data).getJSONObject("value").getBoolean("endNormal");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            ELog.e(DWLive.TAG, "房间号 = " + DWLive.getInstance().getRoomInfo().getId()
                    + "用户id = " + DWLive.getInstance().userId + "服务器返回的数据 = " + data + "\n" + e.toString());
        }
        if (listener.live.listener != null) {
            listener.live.listener.onStreamEnd(endNormal);
        }
        ThreadPoolManager.getInstance().cancel(this);
    }
}
