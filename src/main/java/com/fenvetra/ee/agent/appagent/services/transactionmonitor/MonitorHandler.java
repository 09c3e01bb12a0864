package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * A handler that an entry point monitor registers with the transaction monitor's context; it is
 * started once, when the monitor is instrumented.
 */
public abstract class MonitorHandler implements Runnable {
    private static final Logger LOG = Logger.getLogger(MonitorHandler.class.getName());

    protected final AgentContext context;
    private volatile long startTime;

    protected MonitorHandler(AgentContext context) {
        this.context = context;
    }

    public void run() {
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Started " + getClass().getSimpleName() + " for " + context);
            }
        }
    }

    public long getStartTime() {
        return startTime;
    }
}
