package com.fenvetra.ee.agent.util;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ThreadLocalStoreTest {

    @Test
    void attachedValueIsSeenByTheOtherThreadAndClearAllEmptiesEveryThread() throws Exception {
        final ThreadLocalStore<String> store = new ThreadLocalStore<String>();
        final CountDownLatch attached = new CountDownLatch(1);
        final CountDownLatch cleared = new CountDownLatch(1);
        final AtomicReference<String> before = new AtomicReference<String>();
        final AtomicReference<String> after = new AtomicReference<String>("unset");
        Thread other = new Thread(new Runnable() {
            public void run() {
                try {
                    attached.await(5, TimeUnit.SECONDS);
                    before.set(store.get());
                    cleared.await(5, TimeUnit.SECONDS);
                    after.set(store.get());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        other.start();
        store.set("context");
        store.attachTo(other);
        attached.countDown();
        while (before.get() == null && other.isAlive()) {
            Thread.sleep(5L);
        }
        store.clearAll();
        cleared.countDown();
        other.join(5000L);
        assertEquals("context", before.get());
        assertNull(after.get());
        assertNull(store.get());
        assertTrue(!other.isAlive());
    }
}
