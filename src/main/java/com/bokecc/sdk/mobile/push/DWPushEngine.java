/*
 * Process-wide holder for the application Context, a SPUtil built from it, and the logOut and
 * secure flags. init() must be called exactly once before getInstance(), which returns null until
 * then; a second init throws ExceptionInInitializerError from either check. The context passed in
 * is replaced by its application context, so an Activity given to init is not retained.
 */
package com.bokecc.sdk.mobile.push;

import android.content.Context;

import com.bokecc.sdk.mobile.push.tools.SPUtil;

public class DWPushEngine {

    public static final String VERSION_NAME = "2.0.1";

    private static DWPushEngine instance = null;

    private Context mContext;
    private SPUtil spUtil;
    private boolean logOut = true;
    private boolean secure = false;


    private DWPushEngine(Context context, boolean logOut, boolean secure){
        this.mContext = context;
        this.logOut = logOut;
        this.secure = secure;
        this.spUtil = SPUtil.getInstance(context);
    }

    /**
     *初始化使用
     * @param context Application Context
     */
    public static void init(Context context, boolean logOut, boolean secure){
        if (instance == null) {
            // The second check under the class lock means two racing first calls produce one
            // instance and one exception.
            synchronized (DWPushEngine.class) {
                if (instance == null) {
                    instance = new DWPushEngine(context.getApplicationContext(), logOut, secure);
                } else {
                    throw new ExceptionInInitializerError("多次调用init()进行初始化操作");
                }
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

    public SPUtil getSPUtil(){
        return spUtil;
    }

    public boolean isLogOut() {
        return logOut;
    }

    public boolean isSecure() {
        return secure;
    }
}
