package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

/**
 * Records the exit calls of transactions, per backend, into the metrics of one business
 * transaction or, when it has none, into the application-wide metrics.
 */
public class ExitCallStatistics {
    private final BusinessTransaction2 owner;

    public ExitCallStatistics() {
        this(null);
    }

    public ExitCallStatistics(BusinessTransaction2 owner) {
        this.owner = owner;
    }

    public void recordCustomCall(TransactionContext2 transaction, String uniqueCallId, TransactionExitPointType exitPointType,
            List callers, String exitPointName, boolean captureSnapshot, int timeTaken, boolean error, boolean nested,
            ExitCallContext exitContext, boolean hasCallDetails) {
        record(transaction, uniqueCallId, exitPointType, exitPointName, exitContext, timeTaken, error);
    }

    public void recordCall(TransactionContext2 transaction, String uniqueCallId, TransactionExitPointType exitPointType,
            String exitPointName, List callers, boolean captureSnapshot, int timeTaken, boolean error, boolean nested,
            ExitCallContext exitContext, boolean hasCallDetails) {
        record(transaction, uniqueCallId, exitPointType, exitPointName, exitContext, timeTaken, error);
    }

    public void recordCallWithCallers(TransactionContext2 transaction, List callers, String uniqueCallId,
            TransactionExitPointType exitPointType, String exitPointName, boolean captureSnapshot, int timeTaken,
            boolean error, boolean nested, ExitCallContext exitContext, boolean hasCallDetails) {
        record(transaction, uniqueCallId, exitPointType, exitPointName, exitContext, timeTaken, error);
    }

    public void recordCustomCallInfo(TransactionContext2 transaction, ExitCallInfo callInfo, TransactionExitPointType exitPointType,
            List callers, String exitPointName, boolean captureSnapshot, int timeTaken, boolean error, boolean nested,
            ExitCallContext exitContext, boolean hasCallDetails) {
        record(transaction, ExitCallAggregator.targetOf(callInfo), exitPointType, exitPointName, exitContext, timeTaken, error);
    }

    public void recordCallInfo(TransactionContext2 transaction, ExitCallInfo callInfo, TransactionExitPointType exitPointType,
            String exitPointName, List callers, boolean captureSnapshot, int timeTaken, boolean error, boolean nested,
            ExitCallContext exitContext, boolean hasCallDetails) {
        record(transaction, ExitCallAggregator.targetOf(callInfo), exitPointType, exitPointName, exitContext, timeTaken, error);
    }

    private void record(TransactionContext2 transaction, String target, TransactionExitPointType exitPointType,
            String exitPointName, ExitCallContext exitContext, int timeTaken, boolean error) {
        ExitCallAggregator.record(owner, transaction, target, exitPointType, exitPointName,
                ExitCallAggregator.propertiesOf(exitContext), false, timeTaken, error);
    }
}
