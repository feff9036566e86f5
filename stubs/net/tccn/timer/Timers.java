package net.tccn.timer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Stand-in for the zhub timer: delayed retries on one daemon thread.
 */
public class Timers {

    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Timers");
        thread.setDaemon(true);
        return thread;
    });

    // runs supplier after delayMillis, again until it returns true or times tries are used
    public static void tryDelay(Supplier<Boolean> supplier, long delayMillis, int times) {
        scheduler.schedule(() -> {
            if (!supplier.get() && times > 1) tryDelay(supplier, delayMillis, times - 1);
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
