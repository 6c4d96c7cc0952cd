/*
 * Runs the player's speed control on every timer tick and, every sixth tick, decides whether a
 * stalled player is restarted or reported as timed out, posting either action to the player's
 * handler.
 */
package com.bokecc.sdk.mobile.live;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.util.NetworkUtils;

import java.util.TimerTask;

class SpeedControlTask extends TimerTask {
    final DWLivePlayer player;
    final boolean lowDelay;

    SpeedControlTask(DWLivePlayer player, boolean lowDelay) {
        this.player = player;
        this.lowDelay = lowDelay;
    }

    @Override
    public void run() {
        player.runSpeedControlTask(lowDelay);
        if (player.checkTicks >= 5) {
            // Because && binds tighter than ||, PLAY_ERROR needs the network to be available,
            // while PLAY_LOADING proceeds whatever the network state.
            if (NetworkUtils.isNetworkAvailable(player.context)
                    && player.state == DWLivePlayer.PlayerState.PLAY_ERROR
                    || player.state == DWLivePlayer.PlayerState.PLAY_LOADING) {
                boolean isOnline = NetworkUtils.isNetworkOnline();
                ELog.d("DWLivePlayer", "resolve："+isOnline);
                if(isOnline){
                    player.resolveFailCount = 0;
                    player.handler.post(new RestartVideoTask(this));
                } else{
                    player.resolveFailCount ++;
                    // An online check resets the count, so a timeout is posted on the third
                    // offline check in a row and on each one after it.
                    if (player.resolveFailCount >= 3) {
                        // 连续多次网络不通，回调播放超时
                        if (player.errorListenerWrapper != null) {
                            player.handler.post(new PlaybackTimeoutTask(this));
                        }
                    }
                }
            }
            player.checkTicks = 0;
        } else {
            player.checkTicks++;
        }
    }
}
