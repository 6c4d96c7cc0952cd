/*
 * Receives the socket's stream-start event and queues a PublishStreamTask on the shared thread
 * pool.
 */
package com.bokecc.sdk.mobile.live;

import com.bokecc.socket.emitter.Emitter;

/**
 * 开始直播
 */
class PublishStreamListener implements Emitter.Listener{

    final DWLive live;

    PublishStreamListener(DWLive live){
        this.live = live;
    }

    @Override
    public void call(Object... args) {
        ThreadPoolManager.getInstance().execute(new PublishStreamTask(this));
    }
}
