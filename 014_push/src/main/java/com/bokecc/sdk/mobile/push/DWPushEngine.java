/*
 * Keeps one process-wide engine that holds the application context, a flag for whether to print
 * logs, and the SPUtil built from that context. init() must run before getInstance() returns
 * anything but null, and a second init() throws ExceptionInInitializerError.
 */
package com.bokecc.sdk.mobile.push;

import android.content.Context;

import com.bokecc.sdk.mobile.push.tools.SPUtil;

public class DWPushEngine {

    private static DWPushEngine instance = null;
    private Context mContext;
    private SPUtil spUtil;
    public static final String VERSION_NAME = "1.2.0";
    private boolean logOut = true; //默认打印log

    private DWPushEngine(Context context, boolean logOut) {
        this.mContext = context;
        this.logOut = logOut;
        this.spUtil = SPUtil.getInstance(context);
    }

    /**
     * The check inside the lock makes a thread that lost a race to init() throw instead of
     * replacing the engine. Storing getApplicationContext() rather than the given context ties the
     * engine to the application's lifetime.
     */
    public static void init(Context context, boolean logOut) {
        if (instance == null) {
            synchronized (DWPushEngine.class) {
                if (instance != null) {
                    throw new ExceptionInInitializerError("多次调用init()进行初始化操作");
                }
                instance = new DWPushEngine(context.getApplicationContext(), logOut);
            }
        } else {
            throw new ExceptionInInitializerError("多次调用init()进行初始化操作");
        }
    }

    public static DWPushEngine getInstance() {
        return instance;
    }

    public Context getContext() {
        return mContext;
    }

    public SPUtil getSPUtil() {
        return this.spUtil;
    }

    public boolean isLogOut() {
        return logOut;
    }
}
