/*
 * Sets up two process-wide background runners in the static block: add enqueues a Runnable into a
 * shared QueueTask whose handler just runs it, and submit runs tasks one at a time on a
 * single-thread pool.
 */
package com.brimerex.base.util;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public class QueueTasks {
    private final static QueueTask<Runnable> queueTask = new QueueTask<>(1);
    private static ExecutorService executor;

    static {
        queueTask.init(Logger.getLogger(QueueTasks.class.getSimpleName()), Runnable::run);
        executor = Executors.newFixedThreadPool(1);
    }

    public static void add(Runnable runnable) {
        queueTask.queue.add(runnable);
    }

    public static CompletableFuture submit(Runnable task) {
        // A common-pool thread blocks on the pool's future, and failures are printed and rethrown
        // as CompletionException, so the returned future completes exceptionally.
        return CompletableFuture.runAsync(() -> {
            try {
                executor.submit(task).get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                throw new CompletionException(e);
            }
        });
    }
}
