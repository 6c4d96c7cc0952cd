/*
 * Delays an animation message on its own thread: 1.3 seconds when the room's delay time is 0, and
 * 3 seconds otherwise. It then posts an AnimationScriptRunner to the WebView so the script runs on
 * that view's thread.
 */
package com.bokecc.sdk.mobile.live.socket;

import android.util.Log;

import com.bokecc.sdk.mobile.live.DWLive;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

/**
 * 接收消息后在线程中运行的方法
 */
class AnimationTask implements Runnable {
    final AnimationChangeListener animationListener;
    final JSONObject message;

    AnimationTask(AnimationChangeListener animationChangeListener, JSONObject message) {
        this.animationListener = animationChangeListener;
        this.message = message;

    }


    @Override
    public void run() {

        try {
            if (DWLive.getInstance().getRoomInfo().getDelayTime() == 0) {
                //如果没有延时，则休眠1.3秒
                Thread.sleep(1300);
            } else {
                //如果存在延时，则休眠3秒
                Thread.sleep(3000);
            }
        } catch (InterruptedException e) {
            // An interrupt cuts the sleep short, but the script is still posted.
            Log.e("SocketRoomHandler", e.getMessage());
        }
        //在WebView线程中执行动画脚本
        ((WebView) animationListener.webView).post(new AnimationScriptRunner(this));

    }
}
