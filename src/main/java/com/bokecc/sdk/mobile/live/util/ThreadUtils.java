/*
 * Thread guards that throw IllegalStateException: one static check for the main thread, and a
 * checker bound to the thread that created it.
 */
package com.bokecc.sdk.mobile.live.util;

import android.os.Looper;

public class ThreadUtils {

    /** Throws IllegalStateException off the main thread. */
    public static void checkIsOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on main thread!");
        }
    }

    /** Remembers the thread that created it. */
    public static class ThreadChecker {

        /**
         * Captured when the checker is constructed, so it must be created on the thread it is
         * meant to guard.
         */
        private final Thread thread = Thread.currentThread();

        /** Throws IllegalStateException on any other thread than the creating one. */
        public void checkIsOnValidThread() {
            if (Thread.currentThread() != thread) {
                throw new IllegalStateException("Wrong thread");
            }
        }
    }
}
