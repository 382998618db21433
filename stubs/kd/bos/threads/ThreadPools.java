// Stand-in for the host platform's thread pool factory: fixed pools of daemon threads.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {
    private static final List<ThreadPool> POOLS = new CopyOnWriteArrayList<>();

    public static ThreadPool newFixedThreadPool(String name, int size) {
        AtomicInteger n = new AtomicInteger();
        ThreadPool p = new ThreadPool(new ThreadPoolExecutor(size, size, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setName(name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        }));
        POOLS.add(p);
        return p;
    }

    /** Waits up to the given seconds until no pool has work left, then shuts all pools down. */
    public static void shutdownAll(long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end
                && POOLS.stream().anyMatch(p -> p.executor.getActiveCount() > 0 || !p.executor.getQueue().isEmpty())) {
            Thread.sleep(50);
        }
        POOLS.forEach(p -> p.executor.shutdown());
    }
}
