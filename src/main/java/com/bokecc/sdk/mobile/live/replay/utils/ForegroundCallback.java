/*
 * Tracks whether the app is in the foreground by watching activity resume and pause events, and
 * tells registered listeners when that state flips. init must run once with an Application to
 * create the shared instance and register it for lifecycle callbacks; get throws until then. A
 * pause schedules a check 500 ms later on the handler, and a resume cancels it, so the background
 * notice fires only if no activity resumed within that window. The foreground and paused flags are
 * shared between the callbacks and that delayed task.
 */
package com.bokecc.sdk.mobile.live.replay.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.bokecc.sdk.mobile.live.logging.ELog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Detects foreground/background state
 */
public class ForegroundCallback implements Application.ActivityLifecycleCallbacks {

    /**
     * Creates the instance at most once under a class lock; later calls return the same instance
     * and ignore their application argument.
     */
    public static ForegroundCallback init(Application application){
        if (instance == null) {
            synchronized (ForegroundCallback.class) {
                if (instance == null) {
                    instance = new ForegroundCallback();
                    application.registerActivityLifecycleCallbacks(instance);
                }
            }
        }
        return instance;
    }

    public static ForegroundCallback get(){
        if (instance == null){
            throw new IllegalStateException("Foreground is not initialised - invoke "
                    + "at least once with parameterised init");
        }
        return instance;
    }

    static private ForegroundCallback instance;

    /**
     * Starts as background and paused, so the first resume counts as going foreground and notifies
     * listeners.
     */
    private boolean foreground = false, paused = true;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs this
     * object.
     */
    private Handler handler = new Handler();
    /**
     * The copy-on-write list lets a listener add or remove listeners while a notification loop is
     * iterating.
     */
    private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * Latest pending background check, kept so the next pause or resume can cancel it.
     */
    private Runnable backgroundCheckTask;

    public ForegroundCallback(){

    }

    /**
     * A pause only schedules a delayed background check; a resume arriving within
     * that delay cancels it, so switching between activities does not report background.
     */
    public void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasBackground = !foreground;
        foreground = true;

        // Cancelling here is what keeps an activity switch from being reported: pause A at 0 ms,
        // resume B at 200 ms, and the check due at 500 ms never runs.
        if (backgroundCheckTask != null) {
            handler.removeCallbacks(backgroundCheckTask);
        }

        if (wasBackground){
            ELog.v(ForegroundCallback.class, "went foreground");
            for (Listener l : listeners) {
                try {
                    l.onBecameForeground();
                } catch (Exception exc) {
                    ELog.e(ForegroundCallback.class, "Listener threw exception!: " + exc);
                }
            }
        } else {
            ELog.e(ForegroundCallback.class, "still foreground");
        }
    }

    public void onActivityPaused(Activity activity) {
        paused = true;

        if (backgroundCheckTask != null) {
            handler.removeCallbacks(backgroundCheckTask);
        }

        // Each pause replaces any earlier check, so only the check from the latest pause can run.
        handler.postDelayed(backgroundCheckTask = new Runnable(){

            @Override
            public void run() {
                if (foreground && paused){
                    foreground = false;
                    ELog.i(ForegroundCallback.class, "went background");
                    for (Listener l : listeners) {
                        try {
                            l.onBecameBackground();
                        } catch (Exception exc) {
                            ELog.e(ForegroundCallback.class, "Listener threw exception!: " + exc);
                        }
                    }
                } else {
                    ELog.e(ForegroundCallback.class, "still foreground");
                }
            }
        }, 500);
    }

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}
	
	@Override
	public void onActivityStarted(Activity activity) {
	}
	
	@Override
	public void onActivityStopped(Activity activity) {
	}
	
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
	
	@Override
	public void onActivityDestroyed(Activity activity) {
	}

    /** True if application is in foreground */
    public boolean isForeground(){
        return foreground;
    }

    /** True if application is in the background */
    public boolean isBackground(){
        return !foreground;
    }

    public void addListener(Listener listener){
        listeners.add(listener);
    }

    public void removeListener(Listener listener){
        listeners.remove(listener);
    }

    public interface Listener {
        void onBecameForeground();
        void onBecameBackground();
    }
}
