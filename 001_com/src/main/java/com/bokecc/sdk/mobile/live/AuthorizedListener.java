/*
 * Handles the socket's post-authorization event by queuing an AuthorizedTask on the shared thread
 * pool.
 */
package com.bokecc.sdk.mobile.live;

import com.bokecc.socket.emitter.Emitter;

/**
 * 授权通过后获取历史推送
 */
class AuthorizedListener implements Emitter.Listener{

    final DWLive live;

    AuthorizedListener(DWLive live){
        this.live = live;
    }
    @Override
    public void call(Object... args) {
        ThreadPoolManager.getInstance().execute(new AuthorizedTask(this));
    }
}
