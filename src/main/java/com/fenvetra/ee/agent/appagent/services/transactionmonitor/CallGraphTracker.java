package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the exit calls in progress of the transactions whose call graph is
 * being captured, and adds each finished call to its transaction.
 */
public class CallGraphTracker {
    private final Map<TransactionContext2, List<ExitCallContext>> activeCalls =
            new ConcurrentHashMap<TransactionContext2, List<ExitCallContext>>();
    private volatile int callThreshold = SnapshotTracker.DEFAULT_SLOW_CALL_THRESHOLD_MILLIS;

    public int getCallThreshold() {
        return callThreshold;
    }

    public void startCall(TransactionContext2 transaction, TransactionExitPointType exitPointType,
            ExitCallContext call) {
        if (transaction == null || call == null) {
            return;
        }
        List<ExitCallContext> calls = activeCalls.get(transaction);
        if (calls == null) {
            calls = new ArrayList<ExitCallContext>();
            activeCalls.put(transaction, calls);
        }
        synchronized (calls) {
            calls.add(call);
        }
    }

    public void addCall(TransactionContext2 transaction, SnapshotExitCall snapshotCall,
            TransactionExitPointType exitPointType, ExitCallContext call) {
        if (transaction == null) {
            return;
        }
        List<ExitCallContext> calls = activeCalls.get(transaction);
        if (calls != null) {
            synchronized (calls) {
                calls.remove(call);
            }
        }
        if (snapshotCall != null && !transaction.isExitCallLimitReached()) {
            transaction.addSnapshotExitCall(snapshotCall);
        }
    }

    public void clearCalls(TransactionContext2 transaction) {
        if (transaction != null) {
            activeCalls.remove(transaction);
        }
    }
}
