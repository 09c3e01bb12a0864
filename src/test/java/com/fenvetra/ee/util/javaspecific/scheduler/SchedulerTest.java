package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SchedulerTest {
    private final Scheduler scheduler = SchedulerBase.create("test-scheduler", 2, null);

    @AfterEach
    void shutdown() {
        scheduler.shutdown();
    }

    @Test
    void repeatingTaskRunsOnWorkersUntilCancelled() throws Exception {
        final CountDownLatch runs = new CountDownLatch(3);
        final AtomicInteger count = new AtomicInteger();
        ScheduledTask task = scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                count.incrementAndGet();
                runs.countDown();
            }
        }, 0L, 10L, AgentTimeUnit.MILLISECONDS);
        assertTrue(runs.await(5, TimeUnit.SECONDS));
        assertTrue(task.cancel(false));
        Thread.sleep(50L);
        int afterCancel = count.get();
        Thread.sleep(100L);
        assertEquals(afterCancel, count.get());
        assertFalse(task.isActive());
    }

    @Test
    void failingTaskKeepsItsScheduleAndInactiveTaskIsSkipped() throws Exception {
        final CountDownLatch runs = new CountDownLatch(2);
        ScheduledTask task = scheduler.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                runs.countDown();
                throw new IllegalStateException("fails every time");
            }
        }, 0L, 10L, AgentTimeUnit.MILLISECONDS);
        assertTrue(runs.await(5, TimeUnit.SECONDS));

        final AtomicInteger count = new AtomicInteger();
        Runnable counter = new Runnable() {
            public void run() {
                count.incrementAndGet();
            }
        };
        ScheduledTask paused = scheduler.scheduleAtFixedRate(counter, 50L, 10L, AgentTimeUnit.MILLISECONDS);
        paused.setActive(false);
        Thread.sleep(150L);
        assertEquals(0, count.get());
        assertTrue(scheduler.remove(counter));
        task.cancel(true);
    }

    @Test
    void callableResultIsReturnedByGet() throws Exception {
        ScheduledTask task = scheduler.schedule(new java.util.concurrent.Callable<String>() {
            public String call() {
                return "done";
            }
        }, 0L, AgentTimeUnit.MILLISECONDS);
        assertEquals("done", task.get(5000L));
    }
}
