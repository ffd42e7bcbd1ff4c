/*
 * Thread pool that can also serve as a Spring TaskExecutor and that resets per-thread state around
 * every task. beforeExecute runs on the worker thread: it saves the thread's name in threadNames,
 * clears the logging context and sets the context class loader. afterExecute also runs on the
 * worker: it removes the saved name and restores it, clears the logging context again, logs and
 * removes any graph context the task left registered, and resets the class loader. The two hooks
 * share threadNames, so each afterExecute depends on a matching beforeExecute for the same thread.
 */
package com.tordarel.server.commons;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetel.graph.ContextProvider;
import org.jetel.util.LogUtils;
import org.springframework.core.task.TaskExecutor;
import org.springframework.core.task.TaskRejectedException;

/*
*   Thread pool executor, that injects and removes CloverDX thread context to worker
*   threads.
*/
public class ContextThreadPoolExecutor extends ThreadPoolExecutor implements TaskExecutor {

    private static Logger logger = Logger.getLogger(ContextThreadPoolExecutor.class);

    /**
     * Keyed by worker thread; it is concurrent because many workers add and remove entries at the
     * same time.
     */
    protected final Map<Thread, String> threadNames = new ConcurrentHashMap<Thread, String>();

    public ContextThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
            TimeUnit unit, BlockingQueue<Runnable> workQueue,
            ThreadFactory threadFactory, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
    }

    public ContextThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
            TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    public ContextThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
            long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    /* (non-Javadoc)
     * @see org.springframework.core.task.TaskExecutor#execute(java.lang.Runnable)
     */
    @Override
    public void execute(Runnable task) {
        // A RejectedExecutionException raised through the rejection handler is rethrown as
        // Spring's TaskRejectedException, the type TaskExecutor callers expect, with the original
        // kept as the cause.
        try {
            super.execute(task);
        } catch (RejectedExecutionException ex) {
            throw new TaskRejectedException(ex.getMessage(), ex);
        }
        }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        // Saved so that afterExecute can undo any renaming the task does to the pooled thread.
        threadNames.put(t, t.getName());
        LogUtils.clearContext();
        applyContextClassLoader(t);
        super.beforeExecute(t, r);
    }

    private void applyContextClassLoader(Thread t) {
        // Uses the loader that loaded this executor class, so a loader set by an earlier task does
        // not carry over to the next one.
        t.setContextClassLoader(getClass().getClassLoader());
    }

    private void warnLeakedContext() {
        if (ContextProvider.hasContext()) {
            try {
                String currentThreadName = Thread.currentThread().getName();
                String contextLabel = ContextProvider.getGraph() != null ? "graphId=" + ContextProvider.getGraph().getId() : "nodeId=" + ContextProvider.getNode().getId();
                logger.warn(String.format("Released thread (%s) still has a context (%s). The inconsistence is not dangerous but indicates some invalid context manipulations.",
                        currentThreadName, contextLabel));
            } finally {
                // In a finally block so the context is unregistered even if building the warning
                // message throws.
                ContextProvider.unregisterAll();
            }
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        LogUtils.clearContext();
        Thread thread = Thread.currentThread();
        String name = threadNames.remove(thread);

        // Reaching this means beforeExecute left no entry for this thread.
        if (name == null) {
            throw new IllegalStateException("Missing thread name. This is not dangerous but shows inconsistency in threadpool behavior.");
        }

        thread.setName(name);
        warnLeakedContext();
        applyContextClassLoader(thread);

        }
}
