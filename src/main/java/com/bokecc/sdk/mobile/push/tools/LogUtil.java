package com.bokecc.sdk.mobile.push.tools;

import android.text.TextUtils;
import android.util.Log;

import com.bokecc.sdk.mobile.push.DWPushEngine;

public class LogUtil {

    private LogUtil() {
        // Throwing blocks instantiation even through reflection.
        throw new UnsupportedOperationException();
    }

    /**
     * 错误消息日志信息打印
     *
     * @param tag log的tag
     * @param msg 描述信息
     */
    public static void e(String tag, String msg) {
        if (DWPushEngine.getInstance().isLogOut() && !TextUtils.isEmpty(msg)) {

        Log.e(tag, msg);
        }

    }

    /**
     * 普通消息日志信息打印
     *
     * @param tag log的tag
     * @param msg 描述信息
     */
    public static void i(String tag, String msg) {
        if (DWPushEngine.getInstance().isLogOut() && !TextUtils.isEmpty(msg)) {
        Log.i(tag, msg);
        }

    }


    /**
     * debug消息日志信息打印
     *
     * @param tag log的tag
     * @param msg 描述信息
     */
    public static void d(String tag, String msg) {

        if (DWPushEngine.getInstance().isLogOut() && !TextUtils.isEmpty(msg)) {
        Log.d(tag, msg);
        }

    }


    /**
     * warn消息日志信息打印
     *
     * @param tag log的tag
     * @param msg 描述信息
     */
    public static void w(String tag, String msg) {

        if (DWPushEngine.getInstance().isLogOut() && !TextUtils.isEmpty(msg)) {
        Log.w(tag, msg);
        }

    }
}
