/*
 * Lazily built singleton that posts tasks to the Android main thread through a Handler made on
 * first use, keeping its lock and handler in a TaskExecutorState.
 */
package executor;

import android.os.Handler;
import android.os.Looper;

import tasks.IndexedExecutor;

public final class MainThreadExecutor extends base.TaskExecutor {
    public static volatile MainThreadExecutor instance;
    public final TaskExecutorState delegate;
    public static final IndexedExecutor executor = new IndexedExecutor(1);

    public MainThreadExecutor() {
        this.delegate = new TaskExecutorState();
    }

    /**
     * The volatile field lets the fast path skip the lock once set; the second null check inside
     * the lock stops two racing callers from building two instances.
     */
    public static MainThreadExecutor getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (MainThreadExecutor.class) {
            if (instance == null) {
                instance = new MainThreadExecutor();
            }
        }
        return instance;
    }

    public final void postToMainThread(Runnable task) {
        TaskExecutorState state = this.delegate;
        // Lazily create the main-thread handler under the state's lock.
        if (state.mainHandler == null) {
            synchronized (state.lock) {
                // Rechecked inside the lock so threads that both passed the first check create
                // only one Handler.
                if (state.mainHandler == null) {
                    state.mainHandler = Handler.createAsync(Looper.getMainLooper());
                }
            }
        }
        state.mainHandler.post(task);
    }
}
