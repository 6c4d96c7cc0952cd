/*
 * Each level method checks the enabled flag, which FwLog sets, and forwards to the matching
 * android.util.Log call; tagOf turns the tag argument into a string.
 */
package com.bokecc.sdk.mobile.live.logging;

import android.util.Log;

/**
 * SDK log: writes to android.util.Log once {@link FwLog#init} has turned logging on. The tag may be
 * a String, a Class or the calling object (its class's simple name is used).
 */
public final class ELog {

    /**
     * Package-private so FwLog can set it, and volatile so the change is seen on every thread.
     */
    static volatile boolean enabled = false;

    private ELog() {
    }

    public static void v(Object tag, String msg) {
        // String.valueOf turns a null message into the text null before it reaches Log.
        if (enabled) Log.v(tagOf(tag), String.valueOf(msg));
    }

    public static void d(Object tag, String msg) {
        if (enabled) Log.d(tagOf(tag), String.valueOf(msg));
    }

    public static void i(Object tag, String msg) {
        if (enabled) Log.i(tagOf(tag), String.valueOf(msg));
    }

    public static void w(Object tag, String msg) {
        if (enabled) Log.w(tagOf(tag), String.valueOf(msg));
    }

    public static void e(Object tag, String msg) {
        if (enabled) Log.e(tagOf(tag), String.valueOf(msg));
    }

    private static String tagOf(Object tag) {
        if (tag instanceof String) {
            return (String) tag;
        }
        if (tag instanceof Class) {
            return ((Class<?>) tag).getSimpleName();
        }
        // A null tag becomes CCLive.
        return tag == null ? "CCLive" : tag.getClass().getSimpleName();
    }
}
