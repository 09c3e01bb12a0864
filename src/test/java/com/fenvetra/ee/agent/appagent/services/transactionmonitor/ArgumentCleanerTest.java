package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ArgumentCleanerTest {

    @Test
    void drainAfterClearWhileTrackingStillWalksEveryExitCallGroup() throws Exception {
        final List<String> visited = new CopyOnWriteArrayList<String>();
        Map<String, Map<String, SnapshotExitCall>> exits = new LinkedHashMap<String, Map<String, SnapshotExitCall>>() {
            @Override
            public Map<String, SnapshotExitCall> get(Object key) {
                visited.add((String) key);
                return super.get(key);
            }
        };
        exits.put("first", null);
        exits.put("second", null);

        AFastMethodInterceptor.trackingEnabled = true;
        try {
            ArgumentCleaner.suspendAndClear();
        } finally {
            AFastMethodInterceptor.trackingEnabled = false;
        }
        ArgumentCleaner.resumeAfterClear();
        ArgumentCleaner.submit(new Object[] { ArgumentCleaner.tagCollections, null, exits, null, null, null });
        ArgumentCleaner.drainQueueOf(ArgumentCleaner.instance);
        for (int i = 0; i < 100 && visited.size() < 2; i++) {
            Thread.sleep(10);
        }

        assertEquals(Arrays.asList("first", "second"), visited);
    }
}
