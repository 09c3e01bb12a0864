package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExitPointTypeRegistryTest {

    @Test
    void typesRegisteredFromManyThreadsAtOnceKeepTheirOwnIds() throws Exception {
        final ExitPointTypeRegistry registry = new ExitPointTypeRegistry();
        final int types = 2000;
        final CyclicBarrier start = new CyclicBarrier(8);
        List<Thread> threads = new ArrayList<Thread>();
        for (int t = 0; t < 8; t++) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        start.await();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    for (int i = 0; i < types; i++) {
                        registry.getId("type" + i);
                    }
                }
            });
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }

        Set<Integer> ids = new HashSet<Integer>();
        for (int i = 0; i < types; i++) {
            int id = registry.getId("type" + i);
            ids.add(id);
            assertEquals("type" + i, registry.getName(id));
        }
        assertEquals(types, ids.size());
    }
}
