package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.NamedLogger;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MemoryMonitorTest {

    @Test
    void deepProbeCountsReachableObjectsOnceAndAlertsAboveTheLimit() {
        final List<Long> alerts = new ArrayList<Long>();
        MemoryLogger alertSink = new MemoryLogger(new NamedLogger("test"), null) {
            public void onAlert(Object key, long size, long bound) {
                alerts.add(size);
            }
        };
        MemoryMonitor monitor = new MemoryMonitor(null, new NamedLogger("test"),
                MemoryCalculatorFactory.CalculatorType.ADVANCED, alertSink, null);
        MemoryUsageProbe probe = monitor.newProbe();

        List<Object> empty = new ArrayList<Object>();
        List<Object> full = new ArrayList<Object>();
        String shared = "shared value";
        for (int i = 0; i < 100; i++) {
            full.add(shared);
        }
        long emptySize = probe.sizeOf(empty);
        long fullSize = probe.sizeOf(full);
        assertTrue(fullSize > emptySize);

        List<Object> twice = new ArrayList<Object>(full);
        twice.addAll(full);
        long twiceSize = probe.sizeOf(twice);
        assertTrue(twiceSize - fullSize < 100 * 8 + 64);

        probe.setLimit((int) emptySize + 1);
        probe.setLimitCheckEnabled(true);
        probe.measure("full", full, -1);
        probe.measure("empty", empty, -1);
        assertEquals(1, alerts.size());
        assertEquals(Long.valueOf(fullSize), alerts.get(0));
    }
}
