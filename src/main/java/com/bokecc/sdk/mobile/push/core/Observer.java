/*
 * Callback interface with a single no-argument update notification from an Observable.
 */
package com.bokecc.sdk.mobile.push.core;

/**
 * Told by an {@link Observable} that what it watches has changed (the room kicked the publisher).
 */
public interface Observer {

    void update();
}
