package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectMemoryMonitor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;

/**
 * Logs the collection samples that the object memory monitor queued.
 */
public class SnapshotReporter {

    private final BoundedCache cache;
    private final Logger logger;
    private final ObjectMemoryMonitor owner;
    private volatile boolean active;

    public SnapshotReporter(BoundedCache cache, Logger logger, ObjectMemoryMonitor owner) {
        this.cache = cache;
        this.logger = logger;
        this.owner = owner;
    }

    public void start() {
        active = true;
    }

    public void report() {
        ArrayList<ArrayList<ObjectSample>> batches = new ArrayList<ArrayList<ObjectSample>>();
        owner.drainPending(batches);
        for (ArrayList<ObjectSample> batch : batches) {
            for (ObjectSample sample : batch) {
                logger.info(sample.toString());
            }
        }
    }

    public void finish(String line) {
        report();
        active = false;
        if (line != null) {
            logger.info(line + " (" + cache.size() + " tracked)");
        }
    }

    public boolean isIdle() {
        return !active;
    }
}
