/*
 * A lazily built, process-wide thread pool that the player uses to send reports off its callback
 * threads. getInstance returns one shared manager, and execute creates the executor on first use
 * and submits tasks. cancel asks the work queue to drop an object, and destroy shuts the executor
 * down so the next execute builds a new one.
 */
package com.bokecc.sdk.mobile.live;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolManager {

    private static final int cpuCount =Runtime.getRuntime().availableProcessors();

    // 核心线程池数量
    private static final int corePoolSize =cpuCount + 1 > 3? 3 : cpuCount + 1;

    // 线程池最大线程数量
    private static final int maxPoolSize =cpuCount * 2 + 1;

    /**
     * Holds at most 128 pending tasks and is static, so an executor rebuilt after destroy reuses
     * it. Threads beyond the core count start only once it is full. With both queue and threads
     * full, submit throws RejectedExecutionException under the default handler.
     */
    private static final BlockingQueue<Runnable> workQueue =new LinkedBlockingQueue<>(128);

    private ThreadPoolExecutor executor;

    private static final ThreadFactory  threadFactory   = new ThreadFactory() {

        private final AtomicInteger threadIndex = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Numbering continues across every executor built in the process, starting at 1.
            return new Thread(r, "ThreadPoolManager #" + threadIndex.getAndIncrement());
        }
    };

    private static ThreadPoolManager instance;

    private ThreadPoolManager() {
    }

    public static ThreadPoolManager getInstance() {
        if (instance == null) {
            synchronized (ThreadPoolManager.class) {
                if (instance == null)
                    instance = new ThreadPoolManager();
            }
        }
        return instance;
    }

    public void execute(Runnable runnable) {

        if (executor == null) {
            executor =new ThreadPoolExecutor(corePoolSize,   // 核心线程数量
                                        maxPoolSize,         // 最大线程数量
                                        1,                   // worker数量超过corePoolSize时，worker存活的时间
                                        TimeUnit.MINUTES,    // 时间单位
                                        workQueue,           // 任务队列
                                        threadFactory) {     // 线程构造工厂
            };
        }

        // submit wraps the task in a Future that is not kept, so an exception thrown by the task
        // is stored in that Future and not reported.
        executor.submit(runnable);
    }

    public void cancel(Runnable runnable) {
        if (executor != null) {
            // Touches only the queue; a task a worker has already taken keeps running.
            executor.getQueue().remove(runnable);
        }
    }

    public ThreadPoolExecutor getThreadPool() {
        return executor;
    }

    public void destroy() {
        if (executor != null) {
            // shutdownNow interrupts running workers and drains queued tasks without running them.
            executor.shutdownNow();
            executor = null;
        }
    }

}
