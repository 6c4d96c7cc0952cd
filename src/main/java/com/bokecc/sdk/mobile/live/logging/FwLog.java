/*
 * Sets ELog's flag, which nothing here clears, and writes one line straight to android.util.Log
 * whether or not logging was already on.
 */
package com.bokecc.sdk.mobile.live.logging;

import android.content.Context;
import android.util.Log;

/**
 * Turns the SDK's logging ({@link ELog}) on for this process.
 */
public final class FwLog {

    private FwLog() {
    }

    public static void init(Context context, String sdkVersion) {
        ELog.enabled = true;
        Log.i("CCLive", "SDK logging on, version " + sdkVersion + ", package " + context.getPackageName());
    }
}
