/*
 * Stops the player's speed-control timer, then reports MEDIA_ERROR_TIMEOUT with extra -1 to the
 * error listener, passing the player's mediaPlayer as the source.
 */
package com.bokecc.sdk.mobile.live;

/**
 * 播放超时做一次超时回调操作
 */
class PlaybackTimeoutTask implements Runnable {
    final SpeedControlTask task;

    PlaybackTimeoutTask(SpeedControlTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.player.stopSpeedControlTimer();
        task.player.errorListenerWrapper.onError(task.player.mediaPlayer, DWLivePlayer.MEDIA_ERROR_TIMEOUT, -1);
    }
}
