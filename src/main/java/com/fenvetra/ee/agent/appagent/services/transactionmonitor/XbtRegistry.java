package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Cross-application calls noted since the last flush; a flush hands them to
 * the transaction monitor, which reports them.
 */
public class XbtRegistry {
    private final List<CorrelationHolder> pending = new ArrayList<CorrelationHolder>();

    public synchronized void add(CorrelationHolder correlation) {
        pending.add(correlation);
    }

    public void flush() {
        List<CorrelationHolder> calls;
        synchronized (this) {
            calls = new ArrayList<CorrelationHolder>(pending);
            pending.clear();
        }
        AgentContext monitor = TransactionMonitorService.getTransactionMonitor();
        for (CorrelationHolder call : calls) {
            monitor.recordCrossAppCall(call);
        }
    }
}
