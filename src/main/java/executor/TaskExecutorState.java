/*
 * Shared executor state: a lock guarding lazy handler creation, a four-thread disk I/O pool, and
 * the main-thread handler.
 */
package executor;

import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutorState extends base.TaskExecutor {
    public final Object lock = new Object();
    public final ExecutorService diskIO = Executors.newFixedThreadPool(4, new DiskIoThreadFactory());
    public volatile Handler mainHandler = null;
}
