/*
 * Thread factory that gives each new thread a numbered name; the shared atomic counter keeps the
 * numbers unique even when threads are created from several threads at once.
 */
package executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Names the disk I/O threads arch_disk_io_0, arch_disk_io_1, ... */
public final class DiskIoThreadFactory implements ThreadFactory {
    private final AtomicInteger threadId = new AtomicInteger(0);

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setName(String.format("arch_disk_io_%d", threadId.getAndIncrement()));
        return t;
    }
}
