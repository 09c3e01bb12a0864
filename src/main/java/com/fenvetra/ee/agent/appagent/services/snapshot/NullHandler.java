package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The action that a snapshot interval bound calls when its queue is exceeded: the bound drops the entry,
 * and this handler reports it, at most once a minute.
 */
class NullHandler implements Runnable {

    private static final Logger logger = Logger.getLogger(NullHandler.class);
    private static final long REPORT_INTERVAL_MS = 60000L;

    private final String name;
    private final Scheduler scheduler;
    private final AgentServices services;
    private final IConfigManager configManager;
    private final SnapshotService3 snapshotService;
    private long exceededCount;
    private long lastReport;

    NullHandler(String name, Scheduler scheduler, AgentServices services, IConfigManager configManager,
                SnapshotService3 snapshotService) {
        this.name = name;
        this.scheduler = scheduler;
        this.services = services;
        this.configManager = configManager;
        this.snapshotService = snapshotService;
    }

    public synchronized void run() {
        exceededCount++;
        long now = TimeUtil.now();
        if (now - lastReport >= REPORT_INTERVAL_MS) {
            lastReport = now;
            logger.warn(name + " " + exceededCount);
        }
    }
}
