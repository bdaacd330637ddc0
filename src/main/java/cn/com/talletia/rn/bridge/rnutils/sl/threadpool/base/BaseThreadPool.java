/*
 * Runs jobs of one kind on daemon threads named after the subclass. createPool must run before
 * execute, since execute uses the executor with no null check. All four methods share the executor
 * under the instance lock, so a rebuild never races a submit.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base;

import com.tencent.mars.xlog.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One pool of worker threads for one purpose. ThreadPoolUtil calls createPool on every getter call:
 * the executor is built the first time and built again after a shutdown, so a pool shut down by one
 * job is usable again by the next.
 */
public abstract class BaseThreadPool {
    private static final String TAG = "BaseThreadPool";
    private ThreadPoolExecutor executor;
    private final AtomicInteger threadCount = new AtomicInteger();

    /**
     * @param corePoolSize    threads kept when idle (the rest end after keepAliveTime, or at once when it is 0)
     * @param maximumPoolSize threads at most; each new job gets its own thread up to this number, so a
     *                        long loop never waits behind another, and only then do jobs queue
     * @param keepAliveTime   ms an idle thread above corePoolSize is kept
     * @param queueSize       jobs waiting for a thread at most; beyond that execute throws
     */
    public synchronized void createPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, int queueSize) {
        // A live executor is kept as it is, so a second call with other sizes changes nothing
        // until a shutdown.
        if (executor != null && !executor.isShutdown()) {
            return;
        }
        Log.d(TAG, "createPool: " + getClass().getSimpleName());
        ThreadFactory factory = runnable -> {
            // The counter is never reset, so names keep counting across rebuilt executors: -1 and
            // -2, then -3 after a rebuild.
            Thread thread = new Thread(runnable, getClass().getSimpleName() + "-" + threadCount.incrementAndGet());
            // Daemon threads do not keep the process alive.
            thread.setDaemon(true);
            return thread;
        };
        // Core size equals the maximum because a ThreadPoolExecutor only adds threads beyond core
        // once the queue is full. The max with 1 is needed because allowCoreThreadTimeOut throws
        // IllegalArgumentException on a zero keep-alive.
        executor = new ThreadPoolExecutor(maximumPoolSize, maximumPoolSize, Math.max(keepAliveTime, 1L),
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(queueSize), factory);
        // Core threads end too after keepAliveTime idle, so an unused pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
    }

    public synchronized void execute(Runnable runnable) {
        // Throws RejectedExecutionException when the queue is full or after shutdown.
        executor.execute(runnable);
    }

    public synchronized void remove(Runnable runnable) {
        if (executor != null) {
            executor.remove(runnable);
        }
    }

    /** Jobs already given still run, new ones are refused until the next createPool builds a new executor. */
    public synchronized void shutdown() {
        if (executor != null) {
            executor.shutdown();
        }
    }
}
