/*
 * Sets up the live SDK once per process. init creates the single engine, which registers a
 * connectivity receiver on the Application. It then optionally starts logging, installs the
 * foreground tracker and starts X5 web-core setup. X5 reports back asynchronously through a
 * pre-init callback, which passes the load result to whatever InitCallback the static field holds
 * at that moment. Other SDK code reaches the Application context through
 * getInstance().getContext(), so init must run first.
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
 * <p>直播引擎初始化操作</p>
 * <p>1.在 Application 的 onCreate() 方法中调用  DWLiveEngine.init() 方法</p><br/>
 * <p>2.{@link #init(Application, boolean)}方法仅持有Application类型引用，
 * 所有使用软件内部均需使用 ApplicationContext 进行操作（如数据库操作，网络请求等），不要在 SDK 中发生任何泄露 Activity 对象的情况</p>
 */
public class DWLiveEngine {

	/**
	 * 版本号
	 */
	public final static String VERSION = "3.4.5";
	/**
	 * 子版本号
	 */
	public final static String MINOR = "1";
	/**
	 * Holds the only engine. It is set once inside init and never cleared, so any second init call
	 * throws.
	 */
	private static DWLiveEngine instance = null;
	private Application application;
	private NetBroadcastReceiver netReceiver;
	/**
	 * Static so the anonymous X5 callback can read it. It is read only when X5 finishes loading,
	 * so a callback set after that point is never called.
	 */
	private static InitCallback initCallback;

	private DWLiveEngine(Application application) {
		// With a null Application nothing is registered, and getContext later returns null.
		if(application == null){
			return;
		}
		this.application = application;
		netReceiver = new NetBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		application.registerReceiver(netReceiver, intentFilter);
	}

	/**
	 * <p>初始化方法</p>
	 *
	 * <p>强烈推荐在 Application onCreate()中调用此方法,以确保能够正常工作</p>
	 * @param application:参考DWLiveEngine
	 */
	public static void init(Application application){
		init(application, false);
	}

	/**
	 * <p>设置初始化回调，初始化方法执行后执行回调</p>
	 * @param initCallback 初始化回调接口
	 */
	public void setInitCallback(InitCallback initCallback){
		// This is an instance method, and an instance exists only after init has already started
		// X5 setup, so setting the callback races with the X5 completion callback.
		DWLiveEngine.initCallback = initCallback;
	}

	/**
	 * <p>初始化方法</p>
	 *
	 * <p>强烈推荐在 Application onCreate()中调用此方法,以确保能够正常工作</p>
	 * @param application application
	 * @param enableLogging 是否开启 SDK 日志输出,默认不开启
	 */
	public static void init (Application application,boolean enableLogging){
		// The first check throws early without taking the lock. The second check, inside the lock,
		// stops two threads that pass the first check together from both building an engine; the
		// later one throws.
		if(instance == null){
			synchronized (DWLiveEngine.class){
				if (instance == null) {
					instance = new DWLiveEngine(application);
				}else{
					throw new ExceptionInInitializerError("多次调用init()进行初始化操作");
				}
			}
			// Logging is set up before the first ELog call so the start message can be written.
			if(enableLogging){
                FwLog.init(application.getApplicationContext(), VERSION);
                ELog.d(DWLiveEngine.class, "SDK start init, VERSION:" + DWLiveEngine.VERSION + " MINOR:" + MINOR);
			}
			ForegroundCallback.init(application);
			initX5(application.getApplicationContext());
		}else{
			throw new ExceptionInInitializerError("多次调用init()进行初始化操作");
		}
	}

	private static void initX5(Context context){
		//设置下载文件时不需要判断是否wifi
		QbSdk.setDownloadWithoutWifi(true);
		// Both callbacks may run on a thread other than the caller's, which is why the thread name
		// is logged.
		QbSdk.PreInitCallback preInitCallback = new QbSdk.PreInitCallback() {
			@Override
			public void onViewInitFinished(boolean b) {
				// x5内核初始化完成的回调，为true表示x5内核加载成功
				ELog.d(DWLiveEngine.class, "x5 init finish , result = " + b + " thread:" + Thread.currentThread().getName());
				if(initCallback != null){
					initCallback.onInitFinished(b);
				}
			}

			@Override
			public void onCoreInitFinished() {
				// X5 核心引擎初始化完成的回调
				ELog.d(DWLiveEngine.class, "x5 init finish " + Thread.currentThread().getName());
			}
		};
		//初始化x5内核和页面
		ELog.d(DWLiveEngine.class, "start init X5 core");
		QbSdk.initX5Environment(context.getApplicationContext(), preInitCallback);
	}

	/**
	 * <p>获取直播引擎单例</p>
	 * <p>保证在调用 init() 方法初始化之后使用</p>
	 *
	 * @return 直播引擎单例
	 */
	public static DWLiveEngine getInstance() {
		return instance;
	}

	/**
	 * <p>内部方法，不需要外部调用</p>
	 *
	 * @return 上下文
	 */
	public Context getContext(){
		// Returns null when the engine was built with a null Application.
		if(application != null){
			return application.getApplicationContext();
		}
		return null;
	}

	/**
	 * 初始化回调
	 */
	public interface InitCallback {
		/**
		 * @param x5Loaded X5 内核是否加载成功
		 */
		void onInitFinished(boolean x5Loaded);
	}
}
