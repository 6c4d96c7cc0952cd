/*
 * Keeps one process-wide instance that holds the application Context. init must run once before
 * getInstance, which returns null until then. getContext hands back the stored Context.
 */
package com.bokecc.sdk.mobile.live;

import android.content.Context;

public class DWLiveEngine {
    private Context mContext;
    private static DWLiveEngine instance = null;

    public static final String VERSION_NAME = "2.8.0";

    private DWLiveEngine(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * 初始化Android Context，必须调用。<br/>
     * 为了防止Activity泄露的问题，建议调用getApplicationContext()返回的Context<br/>
     * 请在Application onCreate()中调用<br/>
     * <br/>
     * 示例：Application onCreate()中调用初始化<br/>
     * DWLiveEngine.init(this.getApplicationContext());
     *
     * @param context
     */
    public static void init(Context context) {
        // A second call to init throws ExceptionInInitializerError and does not replace the
        // instance. The inner check runs under the class lock, so two racing first calls create
        // only one instance, and the loser gets the error.
        if (instance == null) {
            synchronized (DWLiveEngine.class) {
                if (instance == null) {
                    instance = new DWLiveEngine(context.getApplicationContext());
                } else {
                    throw new ExceptionInInitializerError("多次调用init()进行初始化操作");
                }
            }
        } else {
            throw new ExceptionInInitializerError("多次调用init()进行初始化操作");
        }
    }

    public static DWLiveEngine getInstance() {
        return instance;
    }

    public Context getContext() {
        return mContext;
    }

}
