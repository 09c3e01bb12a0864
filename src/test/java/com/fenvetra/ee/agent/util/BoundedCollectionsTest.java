package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.bounded.BoundedCollectionException;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.scheduler.SchedulerBase;
import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BoundedCollectionsTest {

    @Test
    void fullMapDropsNewKeysButUpdatesExistingOnes() {
        ConcurrentStringMap<String, Integer> map = new ConcurrentStringMap<String, Integer>(2, "test", "warn");
        map.put("a", 1);
        map.put("b", 2);
        assertNull(map.put("c", 3));
        assertFalse(map.containsKey("c"));
        assertEquals(Integer.valueOf(1), map.put("a", 10));
        assertEquals(Integer.valueOf(10), map.get("a"));
        map.setBound(3);
        map.put("c", 3);
        assertEquals(3, map.size());
    }

    @Test
    void exceptionPolicyThrowsWithBoundedCollectionCause() {
        ConcurrentStringMap<String, Integer> map =
                new ConcurrentStringMap<String, Integer>(1, BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED, "test", "strict");
        map.put("a", 1);
        RuntimeException e = assertThrows(RuntimeException.class, () -> map.put("b", 2));
        assertTrue(e.getCause() instanceof BoundedCollectionException);
    }

    @Test
    void actionPolicyRunsTheActionAndKeepsTheElement() {
        final AtomicInteger calls = new AtomicInteger();
        ConcurrentStringMap<String, Integer> map = new ConcurrentStringMap<String, Integer>(1,
                BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED, new Runnable() {
                    public void run() {
                        calls.incrementAndGet();
                    }
                }, "test", "action");
        map.put("a", 1);
        map.put("b", 2);
        assertEquals(1, calls.get());
        assertTrue(map.containsKey("b"));
    }

    @Test
    void boundedListAndQueueStopGrowingAtTheirBound() {
        BoundedList<String> list = new BoundedList<String>(2, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, "test", "list");
        assertTrue(list.add("a"));
        assertTrue(list.add("b"));
        assertFalse(list.add("c"));
        BoundedQueue<String> queue = new BoundedQueue<String>(1, ErrorSource.DEFAULT_SOURCE, "test", "queue");
        assertTrue(queue.offer("a"));
        assertFalse(queue.offer("b"));
        assertEquals("a", queue.poll());
        assertTrue(queue.offer("c"));
    }

    @Test
    void schedulerCacheDropsItsEntriesOnceOverItsBound() throws Exception {
        Scheduler scheduler = SchedulerBase.create("bounded-cache-test", 1, null);
        try {
            BoundedCache<String, String> cache = new BoundedCache<String, String>(scheduler, 2);
            cache.put("a", "1");
            cache.put("b", "2");
            assertEquals(2, cache.size());
            cache.put("c", "3");
            long deadline = System.currentTimeMillis() + 5000L;
            while ((cache.containsKey("a") || cache.containsKey("b")) && System.currentTimeMillis() < deadline) {
                Thread.sleep(10L);
            }
            assertFalse(cache.containsKey("a"));
            assertFalse(cache.containsKey("b"));
        } finally {
            scheduler.shutdown();
        }
    }
}
