package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.BoundedCache;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Takes the samples of the cached objects and queues them with the object memory monitor.
 */
public class SnapshotWriter {

    private final Logger logger;
    private final ObjectMemoryMonitor owner;
    private final BoundedCache cache;
    private volatile boolean active;
    private volatile boolean reallocEnabled;

    public SnapshotWriter(Logger logger, ObjectMemoryMonitor owner, BoundedCache cache) {
        this.logger = logger;
        this.owner = owner;
        this.cache = cache;
    }

    public void start(boolean reallocEnabled) {
        this.reallocEnabled = reallocEnabled;
        active = true;
    }

    public void writeSnapshot() {
        if (active && owner.isRunning()) {
            owner.enqueue(cache.snapshot());
            if (reallocEnabled) {
                cache.purge();
            }
        }
    }

    public void finish(String line) {
        writeSnapshot();
        active = false;
        if (line != null) {
            logger.info(line);
        }
    }

    public boolean isIdle() {
        return !active;
    }
}
