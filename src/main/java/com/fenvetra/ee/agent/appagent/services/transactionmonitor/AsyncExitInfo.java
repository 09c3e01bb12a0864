package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * What a custom asynchronous exit call leaves on the object that carries the work to another
 * thread: the correlation header to continue the transaction with, the business transaction that
 * made the call and the call's entry in the snapshot. It is the hand-off that the thread running
 * the work continues the transaction from, under the correlation header.
 */
public class AsyncExitInfo extends AsyncHandoff {
    private volatile String correlationHeader;
    private volatile BusinessTransaction2 transaction;
    private volatile SnapshotExitCall snapshotExitCall;

    public AsyncExitInfo(String correlationHeader, BusinessTransaction2 transaction, SnapshotExitCall snapshotExitCall) {
        super(correlationHeader, callingContext(), null);
        this.correlationHeader = correlationHeader;
        this.transaction = transaction;
        this.snapshotExitCall = snapshotExitCall;
    }

    private static TransactionContext2 callingContext() {
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        return monitor != null ? monitor.getCurrentTransactionContext() : null;
    }

    @Override
    public String getHandoffId() {
        return correlationHeader;
    }

    public String getCorrelationHeader() {
        return correlationHeader;
    }

    public void setCorrelationHeader(String correlationHeader) {
        this.correlationHeader = correlationHeader;
    }

    public BusinessTransaction2 getTransaction() {
        return transaction;
    }

    public void setTransaction(BusinessTransaction2 transaction) {
        this.transaction = transaction;
    }

    public void setSnapshotExitCall(SnapshotExitCall snapshotExitCall) {
        this.snapshotExitCall = snapshotExitCall;
    }
}
