/*
 * register scans a subscriber's class chain once and stores its annotated methods in an ordered
 * map. post copies that map under its lock and, for each method whose parameter type accepts the
 * event, runs a delivery inline, on the main handler, on a single background thread or on a cached
 * pool. Every delivery passes through invoke, which rechecks registration and logs subscriber
 * exceptions instead of passing them to the poster.
 */
package com.bokecc.sdk.mobile.live.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's event bus: {@link #post} hands an event to every {@link Subscribe} method of the
 * registered objects whose one parameter type accepts it, on the thread its {@link ThreadMode}
 * names. An object unregistered before a queued delivery runs no longer gets it.
 */
public class CCEventBus {

    private static final String TAG = "CCEventBus";
    private static volatile CCEventBus defaultInstance;

    /**
     * A LinkedHashMap, so deliveries follow registration order; registering an object again
     * replaces its method list but keeps its place.
     */
    private final Map<Object, List<Method>> subscribers = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so BACKGROUND deliveries posted from the main thread run one at a time in
     * posting order, whereas ASYNC ones may overlap.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final ExecutorService async = Executors.newCachedThreadPool();

    public static CCEventBus getDefault() {
        if (defaultInstance == null) {
            synchronized (CCEventBus.class) {
                if (defaultInstance == null) {
                    defaultInstance = new CCEventBus();
                }
            }
        }
        return defaultInstance;
    }

    public void register(Object subscriber) {
        List<Method> methods = new ArrayList<>();
        // Walks the superclasses up to Object; methods with any other parameter count are skipped
        // silently, and setAccessible lets private ones be called.
        for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(Subscribe.class) && m.getParameterTypes().length == 1) {
                    m.setAccessible(true);
                    methods.add(m);
                }
            }
        }
        synchronized (subscribers) {
            subscribers.put(subscriber, methods);
        }
    }

    public void unregister(Object subscriber) {
        synchronized (subscribers) {
            subscribers.remove(subscriber);
        }
    }

    public boolean isRegistered(Object subscriber) {
        synchronized (subscribers) {
            return subscribers.containsKey(subscriber);
        }
    }

    public void post(final Object event) {
        List<Map.Entry<Object, List<Method>>> snapshot;
        synchronized (subscribers) {
            // The copy lets deliveries run outside the lock, so a subscriber may register or
            // unregister from inside a callback.
            snapshot = new ArrayList<>(subscribers.entrySet());
        }
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        for (Map.Entry<Object, List<Method>> entry : snapshot) {
            final Object subscriber = entry.getKey();
            for (final Method method : entry.getValue()) {
                // isInstance accepts subclasses of the parameter type and rejects a null event, so
                // posting null reaches nobody.
                if (!method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                Runnable delivery = new Runnable() {
                    @Override
                    public void run() {
                        invoke(subscriber, method, event);
                    }
                };
                switch (method.getAnnotation(Subscribe.class).threadMode()) {
                    case MAIN:
                        // onMain is computed once per post: on the main thread MAIN runs inline
                        // and BACKGROUND is handed off, and on any other thread it is the reverse.
                        if (onMain) delivery.run(); else mainHandler.post(delivery);
                        break;
                    case BACKGROUND:
                        if (onMain) background.execute(delivery); else delivery.run();
                        break;
                    case ASYNC:
                        async.execute(delivery);
                        break;
                    default:
                        delivery.run();
                }
            }
        }
    }

    private void invoke(Object subscriber, Method method, Object event) {
        if (!isRegistered(subscriber)) {
            return;
        }
        try {
            method.invoke(subscriber, event);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "subscriber " + method + " threw", e.getCause());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "cannot call " + method, e);
        }
    }
}
