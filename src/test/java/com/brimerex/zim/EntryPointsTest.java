/*
 * Checks two entry points without the running service: the monitor's main, whose standard output
 * is captured and parsed, and the static task queue, whose ordering is checked with a latch and
 * whose submit is checked to wait for its task.
 */
package com.brimerex.zim;

import com.brimerex.base.util.QueueTasks;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EntryPointsTest {

    @Test
    void monitorMainPrintsBase36TimeMillisAndUuid() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Restoring System.out in finally keeps a failing main from leaving later tests writing
        // into the buffer.
        System.setOut(new PrintStream(buf));
        try {
            ImMessageMonitor.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Expected output is three lines: the current time in base 36, the same time in decimal,
        // and a 32-character lowercase hex id.
        String[] lines = buf.toString().split("\\R");
        assertEquals(3, lines.length);
        long millis = Long.parseLong(lines[1]);
        assertTrue(Math.abs(System.currentTimeMillis() - millis) < 5000);
        assertEquals(millis, Long.parseLong(lines[0], 36));
        assertTrue(lines[2].matches("[0-9a-f]{32}"));
    }

    @Test
    void queueTasksRunInOrderAndSubmitCompletesAfterItsTask() throws Exception {
        List<Integer> done = new CopyOnWriteArrayList<>();
        CountDownLatch latch = new CountDownLatch(1);
        for (int i = 0; i < 5; i++) {
            int n = i;
            // Earlier tasks sleep longer (5 ms down to 1 ms), so the order 0 to 4 only holds if
            // queued tasks run one at a time in the order added.
            QueueTasks.add(() -> {
                try {
                    Thread.sleep(5 - n);
                } catch (InterruptedException e) {
                }
                done.add(n);
            });
        }
        // Queued last, the countdown means the five tasks before it have run.
        QueueTasks.add(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(0, 1, 2, 3, 4), done);
        AtomicBoolean ran = new AtomicBoolean();
        // The 200 ms sleep makes ran true only if get waits for the task to finish, not just for
        // it to be accepted.
        QueueTasks.submit(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            ran.set(true);
        }).get(5, TimeUnit.SECONDS);
        assertTrue(ran.get());
    }
}
