package tasks;

import java.util.concurrent.Executor;

import executor.MainThreadExecutor;

/** Kind 0 runs commands on the disk I/O pool, any other kind on the main thread. */
public final class IndexedExecutor implements Executor {
    public final int kind;

    public IndexedExecutor(int kind) {
        this.kind = kind;
    }

    @Override
    public void execute(Runnable command) {
        if (kind == 0) {
            MainThreadExecutor.getInstance().delegate.diskIO.execute(command);
        } else {
            MainThreadExecutor.getInstance().postToMainThread(command);
        }
    }
}
