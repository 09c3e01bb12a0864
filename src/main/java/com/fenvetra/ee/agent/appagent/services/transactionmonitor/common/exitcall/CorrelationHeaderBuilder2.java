package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

/**
 * Builds the correlation header of the exit call in progress and finds the
 * transaction that an incoming header continues.
 */
public class CorrelationHeaderBuilder2 implements NameResolver {

    public String resolve(TransactionContext2 transaction) {
        return buildHeader(transaction);
    }

    public TransactionContext2 resolve(String header) {
        return header != null ? CorrelationHeaderBuilder.findTransactionForCorrelation(header) : null;
    }

    public String buildHeader(TransactionContext2 transaction) {
        if (transaction == null) {
            return getDefaultExitName();
        }
        ExitCallContext exitCall = transaction.getCurrentExitCall();
        return exitCall != null ? CorrelationHeaderBuilder.createHeaderFromContext(transaction, exitCall)
                : getDefaultExitName();
    }

    public String buildHeader(ExitCallContext exitCall) {
        TransactionContext2 transaction = TransactionMonitorService.getTransactionMonitor().getCurrentTransaction();
        if (transaction == null || exitCall == null) {
            return getDefaultExitName();
        }
        return CorrelationHeaderBuilder.createHeaderFromContext(transaction, exitCall);
    }

    public boolean isExcluded(List<SnapshotExitCall> exitCalls) {
        return exitCalls != null
                && exitCalls.size() >= TransactionMonitorService.getTransactionMonitor().getMaxExitCalls();
    }

    public String getDefaultExitName() {
        return ExitCallNames.defaultName();
    }

    public String resolveExitName(TransactionContext2 transaction, TransactionExitPointType exitPointType,
                                  String exitPointName, long transactionId, String requestGuid, boolean async,
                                  boolean correlate, long componentId) {
        if (transaction == null) {
            return getDefaultExitName();
        }
        if (correlate && exitPointType != null) {
            String identifier = exitPointName != null ? exitPointName : String.valueOf(componentId);
            return CorrelationHeaderBuilder.createHeader(transaction, exitPointType, identifier, !async);
        }
        return exitPointName != null ? exitPointName : getDefaultExitName();
    }
}
