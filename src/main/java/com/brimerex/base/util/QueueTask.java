/*
 * Unbounded blocking queue drained by a fixed number of daemon threads started in init; add never
 * blocks, and each item is taken by one worker only, so with several threads items can finish out
 * of order.
 */
package com.brimerex.base.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queue worked off by a fixed number of threads
 */
public class QueueTask<T> {
    public final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<>();
    private final int threads;

    public QueueTask(int threads) {
        this.threads = threads;
    }

    /**
     * Each call starts another set of threads on the same queue.
     */
    public void init(Logger logger, Consumer<T> consumer) {
        for (int i = 0; i < threads; i++) {
            Thread thread = new Thread(() -> {
                while (true) {
                    try {
                        consumer.accept(queue.take());
                    } catch (InterruptedException e) {
                        return;
                    } catch (Throwable e) {
                        logger.log(Level.WARNING, "queue task failed", e);
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void add(T t) {
        queue.add(t);
    }
}
