/*
 * Restarts the live video through the DWLive singleton; the speed-control check posts it when the
 * network is online.
 */
package com.bokecc.sdk.mobile.live;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.logging.ELog;

import java.io.IOException;

class RestartVideoTask implements Runnable{
    final SpeedControlTask task;

    RestartVideoTask(SpeedControlTask task){
        this.task = task;
    }

    @Override
    public void run() {
        // The restart is skipped unless the media player is both playing and playable.
        if (task.player.mediaPlayer.isPlaying() && task.player.mediaPlayer.isPlayable()) {
            try {
                DWLive.getInstance().restartVideo();
            } catch (IOException | DWLiveException e) {
                // Failures are only logged, so a later check can post another restart.
                ELog.e("DWLivePlayer", String.format("startSpeedControlTimer restartVideo:%s", e.toString()));
            }
        }
    }
}
