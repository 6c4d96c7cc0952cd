/*
 * Receives the socket's end-of-stream event and passes its first argument, cast to a String, to an
 * EndStreamTask on the thread pool.
 */
package com.bokecc.sdk.mobile.live;

import com.bokecc.socket.emitter.Emitter;

/**
 * 停止直播
 */
class EndStreamListener implements Emitter.Listener {

    final DWLive live;

    EndStreamListener(DWLive live){
        this.live = live;
    }
    @Override
    public void call(Object... args) {
        String data = (String) args[0];
        ThreadPoolManager.getInstance().execute(new EndStreamTask(this, data));
    }
}
