/*
 * Wraps android.util.Log behind one static switch, so every call is dropped unless NEED_LOG is
 * true, and null or empty messages are dropped too. One-argument methods log under the fixed tag
 * "CCLive:". Two-argument methods use the caller's tag and put "CCLive:" in front of the message
 * instead.
 */
package com.bokecc.sdk.mobile.live.util;

import android.text.TextUtils;
import android.util.Log;

public class LogUtil {
	/**
	 * Off by default and read on every call, so setting it at runtime affects only messages logged
	 * afterwards.
	 */
	public static boolean NEED_LOG = false;
	
    /**
     * Throwing here means the class is used only through its static methods, even if reached by
     * reflection.
     */
    private LogUtil() {
        /* cannot be instantiated */
        throw new UnsupportedOperationException();
    }
 
    public static void e(String msg) {
    	if (NEED_LOG && !TextUtils.isEmpty(msg)) {
    		Log.e("CCLive:", msg);
    	}
    }
 
    public static void i(String msg) {
    	if (NEED_LOG && !TextUtils.isEmpty(msg)) {
    		Log.i("CCLive:", msg);
    	}
    }
 
    public static void d(String msg) {
    	if (NEED_LOG && !TextUtils.isEmpty(msg)) {
    		Log.d("CCLive:", msg);
    	}
    }
 
    public static void w(String msg) {
    	if (NEED_LOG && !TextUtils.isEmpty(msg)) {
    		Log.w("CCLive:", msg);
    	}
    }
 
    /**
     * For example, v("Net", "ok") writes "CCLive:ok" under tag "Net", while an empty msg writes
     * nothing even with logging on.
     */
    public static void v(String tag, String msg) {
    	if (NEED_LOG && !TextUtils.isEmpty(msg)) {
    		Log.v(tag, "CCLive:" + msg);
    	}
    }
 
    public static void e(String tag, String msg) {
    	if (NEED_LOG && !TextUtils.isEmpty(msg)) {
    		Log.e(tag, "CCLive:" + msg);
    	}
    }
 
    public static void i(String tag, String msg) {
    	if (NEED_LOG && !TextUtils.isEmpty(msg)) {
    		Log.i(tag, "CCLive:" + msg);
    	}
    }
 
    public static void d(String tag, String msg) {
    	if (NEED_LOG && !TextUtils.isEmpty(msg)) {
    		Log.d(tag, "CCLive:" + msg);
    	}
    }
 
    public static void w(String tag, String msg) {
    	if (NEED_LOG && !TextUtils.isEmpty(msg)) {
    		Log.w(tag, "CCLive:" + msg);
    	}
    }
}
