/*
 * Sets up the SDK once per app, and only in the main process. init creates the singleton, which
 * registers a connectivity receiver on the Application. It then sets up optional file logging and
 * foreground tracking, and starts Tencent X5 web-core loading on a separate thread. The X5 result
 * reaches the static InitCallback. That callback must therefore be set before the core finishes,
 * and in practice before init is called.
 */
package com.bokecc.sdk.mobile.live;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.bokecc.sdk.mobile.live.broadcast.NetBroadcastReceiver;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.logging.FwLog;
import com.bokecc.sdk.mobile.live.replay.utils.ForegroundCallback;
import com.tencent.smtt.sdk.QbSdk;

/**
 * DWLiveEngine初始化类
 */
public class DWLiveEngine {

    public static final String VERSION = "3.8.0";
    public static final String MINOR = "1";
    private static DWLiveEngine instance;
    private Application application;
    private NetBroadcastReceiver netReceiver;

    /**
     * A static field read from the X5 callback thread. If it is still null when the view init
     * finishes, the result is only logged.
     */
    private static InitCallback initCallback;

    /**
     * With a null application, nothing is stored and no receiver is registered, so getContext
     * later returns null.
     */
    private DWLiveEngine(Application application) {
        if (application == null) {
            return;
        }
        this.application = application;
        netReceiver = new NetBroadcastReceiver();
        // 实例化IntentFilter对象
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered on the Application context and stays for the process
        // lifetime.
        application.registerReceiver(netReceiver, filter);
    }

    public static void init(Application application) {
        init(application, false);
    }

    public static void setInitCallback(InitCallback initCallback) {
        DWLiveEngine.initCallback = initCallback;
    }

    public static void disableDatabase() {
    }

    public static void enableDatabase() {

    }

    /**
     * 初始化
     *
     * @param application
     * @param debug       开发者选择是否开启调试模式输出日志
     */
    public static void init(final Application application, boolean debug) {
        // Calls from a secondary process return quietly without creating the instance. If no
        // running process matches the pid, the name is empty and this check fails as well.
        if (!isMainProcess(application)) {
            return;
        }
        // Double-checked creation. A second call to init throws ExceptionInInitializerError,
        // either from the outer check or from the inner check when two threads race past the first
        // test.
        if (instance == null) {
            synchronized (DWLiveEngine.class) {
                if (instance == null) {
                    instance = new DWLiveEngine(application);
                } else {
                    throw new ExceptionInInitializerError("多次调用init()进行初始化操作");
                }
            }
        } else {
            throw new ExceptionInInitializerError("多次调用init()进行初始化操作");
        }

        // File logging through FwLog starts only in debug mode. ELog calls elsewhere run either
        // way.
        if (debug) {
            FwLog.init(application.getApplicationContext(), DWLiveEngine.VERSION);
            ELog.d(DWLiveEngine.class, "SDK start init, VERSION:" + VERSION + " MINOR:" + MINOR);
        }

        ForegroundCallback.init(application);
        // X5 setup runs off the calling thread, so init returns before the core is ready. Its
        // completion is signalled only through InitCallback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initX5Core(application.getApplicationContext());
            }
        }).start();
    }

    private static void initX5Core(Context context) {
        // Lets the X5 core be downloaded when the device is not on Wi-Fi.
        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean b) {
                String result = "x5 init finish , result = " + b + " thread:" + Thread.currentThread().getName();
                ELog.d(DWLiveEngine.class, result);
                if (initCallback != null) {
                    initCallback.onInitFinished(b);
                }
            }

            @Override
            public void onCoreInitFinished() {
                String coreResult = "x5 init finish " + Thread.currentThread().getName();
                ELog.d(DWLiveEngine.class, coreResult);
            }
        };
        ELog.d(DWLiveEngine.class, "start init X5 core");
        QbSdk.initX5Environment(context.getApplicationContext(), cb);
    }




    public static DWLiveEngine getInstance() {
        return instance;
    }

    /**
     * To judge process is in main process
     */
    private static boolean isMainProcess(Application application) {
        return application.getPackageName().equals(getProcessName(application));
    }

    /**
     * Get process name
     */
    private static String getProcessName(Application application) {
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager am = (ActivityManager) application
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running process and keeps the name of the one whose pid matches this
        // process.
        for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
            }
        }
        return processName;
    }

    public Context getContext() {
        return application != null ? application.getApplicationContext() : null;
    }
}
