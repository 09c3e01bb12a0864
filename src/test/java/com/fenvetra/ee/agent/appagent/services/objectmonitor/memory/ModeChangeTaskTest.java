package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.BoundedCache;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CacheLimits;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.ObjectSample;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModeChangeTaskTest {

    @AfterEach
    void restore() {
        MonitorContext.enabled = false;
        CacheLimits.getInstance().reset();
    }

    @Test
    void modeChangeReducesCollectionCaptureToTwoCopiesOfTwoEntries() {
        List<List<Integer>> tracked = new ArrayList<List<Integer>>();
        BoundedCache cache = new BoundedCache(10);
        for (int i = 0; i < 3; i++) {
            tracked.add(new ArrayList<Integer>(Arrays.asList(1, 2, 3, 4, 5)));
            cache.add(tracked.get(i));
        }
        assertEquals(3, cache.snapshot().size());

        MonitorContext context = new MonitorContext();
        MonitorContext.enabled = true;
        new ModeChangeTask(context, context).run();

        ArrayList<ObjectSample> samples = cache.snapshot();
        assertEquals(2, samples.size());
        assertTrue(samples.get(0).toString().endsWith("size 5 [1, 2]"), samples.get(0).toString());
    }
}
