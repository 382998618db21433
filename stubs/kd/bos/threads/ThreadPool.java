// Stand-in for the host platform's thread pool: runs tasks with the submitter's request context.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import kd.bos.context.RequestContext;

/**
 * Reads the context at submit time and clears the worker's slot after each task.
 */
public class ThreadPool {
    final ThreadPoolExecutor executor;

    ThreadPool(ThreadPoolExecutor executor) { this.executor = executor; }

    public <T> Future<T> submit(Callable<T> task) {
        RequestContext rc = RequestContext.get();
        return executor.submit(() -> {
            RequestContext.set(rc);
            try {
                return task.call();
            } finally {
                RequestContext.set(null);
            }
        });
    }

    public void execute(Runnable task) {
        submit(() -> {
            task.run();
            return null;
        });
    }
}
