/*
 * Runs callbacks on the Android main thread: post() gives a Runnable to an Executor whose
 * execute() posts it to a Handler bound to the main Looper. The work therefore runs later, in
 * posting order, and never inline on the caller's thread.
 */
package com.bokecc.sdk.mobile.push.client;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class CallbackDelivery {
    private static CallbackDelivery instance;
    private final Handler handler;
    private final Executor executor;

    /**
     * Created on first call; the caller's thread does not matter, because the Handler is bound to
     * the main looper explicitly.
     */
    public static CallbackDelivery getInstance() {
        if (null == instance) {
            instance = new CallbackDelivery();
        }
        return instance;
    }

    private CallbackDelivery() {
        this.handler = new Handler(Looper.getMainLooper());
        this.executor = new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    public void post(Runnable runnable) {
        executor.execute(runnable);
    }
}
