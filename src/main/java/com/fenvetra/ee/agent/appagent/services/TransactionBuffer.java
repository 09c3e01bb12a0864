package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Told when the cache of running transactions is full: counts the transactions it could not track and, when
 * flushed, reports them to the controller at most once per interval.
 */
public class TransactionBuffer implements Runnable {

    static final int REPORT_INTERVAL_MS = 15 * 60 * 1000;

    private final AgentServices agentServices;
    private final AtomicInteger dropped = new AtomicInteger();

    public TransactionBuffer(TransactionMonitor transactionMonitor, Scheduler scheduler, AgentServices agentServices,
            IConfigManager configManager) {
        this.agentServices = agentServices;
    }

    public void run() {
        dropped.incrementAndGet();
    }

    public int getDroppedCount() {
        return dropped.get();
    }

    public void flush() {
        int count = dropped.getAndSet(0);
        if (count > 0 && agentServices != null
                && agentServices.shouldSend(EventType.AGENT_DIAGNOSTICS, REPORT_INTERVAL_MS)) {
            agentServices.send(EventType.AGENT_DIAGNOSTICS,
                    "Transaction cache full: " + count + " transactions were not tracked");
        }
    }
}
