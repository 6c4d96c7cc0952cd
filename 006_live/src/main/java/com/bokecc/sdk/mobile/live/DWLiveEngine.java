/*
 * Holds the process-wide SDK engine, which is created once through init and then read through
 * getInstance; getInstance returns null until init runs. init first builds the engine, which
 * registers a network-change receiver on the Application. It then optionally starts file logging,
 * initializes ObjectBox and ForegroundCallback, and finally starts X5 web-core initialization.
 * When X5 reports that view init has finished, the result is forwarded to the static InitCallback
 * if one is set.
 */
package com.bokecc.sdk.mobile.live;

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
 * Core Class of DW Live SDK.
 * 直播SDK的核心类DWLiveEngine
 * 
 * <p>
 * 需要传入Application参数，并调用init()初始化DWLiveEngine。直播整体流程的启动，是从此类获取实例开始的。
 * 
 */
public class DWLiveEngine {
	
	public static final String VERSION = "3.6.0";
	public static final String MINOR = "1";
	private Application application;
	private NetBroadcastReceiver netBroadcastReceiver;
	private static DWLiveEngine instance = null;
	/**
	 * Read only when X5 reports completion, so a callback set after init but before that report
	 * still receives it.
	 */
	private static InitCallback initCallback;

	/**
	 * With a null Application the constructor returns early and registers nothing, so getContext
	 * later returns null.
	 */
	private DWLiveEngine(Application application) {
		if(application == null) {
			return;
		}
		this.application = application;
		netBroadcastReceiver = new NetBroadcastReceiver();
		
		// 监听网络变化
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		application.registerReceiver(netBroadcastReceiver, filter);
	}

	public static void init(Application app) {
		init(app, false);
	}

	public static void setInitCallback(InitCallback callback) {
		initCallback = callback;
	}

	/**
	 * 初始化DWLiveEngine.
	 *
	 * @param application
	 *            Application上下文
	 * @param showLog
	 *            是否在logcat中输出log信息，布尔类型
	 */
	public static void init(Application application, boolean showLog) {
		// A second call throws ExceptionInInitializerError, either here or inside the synchronized
		// block when two threads race past this check, so exactly one call creates the instance.
		if (instance == null) {
			synchronized (DWLiveEngine.class) {
				if(instance != null) {
					throw new ExceptionInInitializerError("多次调用init()进行初始化操作");
				}
				
				instance = new DWLiveEngine(application);
			}

			// showLog gates only FwLog setup and this start message; the other ELog calls in this
			// class run regardless.
			if (showLog) {
				FwLog.init(application.getApplicationContext(), VERSION);
				ELog.d(DWLiveEngine.class, "SDK start init, VERSION:" + VERSION + " MINOR:" + MINOR);
			}
			ObjectBox.init(application);
			ForegroundCallback.init(application);

			// Started last, so its callback fires only after the engine, ObjectBox and
			// ForegroundCallback are set up.
			initX5(application.getApplicationContext());
		} else {
			throw new ExceptionInInitializerError("多次调用init()进行初始化操作");
		}
	}

	/**
	 * 初始化x5内核，失败后会使用系统内核
	 * @param context
	 */
	private static void initX5(final Context context) {
		//在移动网络下下载Tbs内核(默认仅wifi下载)
		QbSdk.setDownloadWithoutWifi(true);

		QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
			@Override
			public void onViewInitFinished(boolean result) {
				ELog.d(DWLiveEngine.class, "x5 init finish , result = " + result + " thread:" + Thread.currentThread().getName());
				if (initCallback != null) {
					initCallback.onInitFinished(result);
				}
			}

			@Override
			public void onCoreInitFinished() {
				ELog.d(DWLiveEngine.class, "x5 init finish " + Thread.currentThread().getName());
			}
		};
		ELog.d(DWLiveEngine.class, "start init X5 core");
		QbSdk.initX5Environment(context.getApplicationContext(), cb);
	}

	/**
	 * 获取DWLiveEngine的实例（单例）
	 *
	 * @category 获取DWLiveEngine的实例。
	 * @return 返回DWLiveEngine实例
	 */
	public static DWLiveEngine getInstance() {
		return instance;
	}

	public Context getContext() {
		if(application != null) {
			return application.getApplicationContext();
		} else {
			return null;
		}
	}
}
