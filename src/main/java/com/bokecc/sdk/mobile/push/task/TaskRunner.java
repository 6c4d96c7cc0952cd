/*
 * Static accessor returning the CallbackDelivery singleton, so code using this name shares that
 * one instance.
 */
package com.bokecc.sdk.mobile.push.task;

import com.bokecc.sdk.mobile.push.client.CallbackDelivery;

/**
 * Runs callbacks on the main thread: the push client's {@link CallbackDelivery} under the name the
 * RTMP sender uses.
 */
public class TaskRunner {

    public static CallbackDelivery getInstance() {
        return CallbackDelivery.getInstance();
    }
}
