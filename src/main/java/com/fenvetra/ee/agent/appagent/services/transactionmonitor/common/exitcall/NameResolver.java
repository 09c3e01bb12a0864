package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

/**
 * Resolves correlation headers and exit call names: the header a transaction
 * sends on an exit call, the transaction an incoming header continues.
 */
public interface NameResolver {
    String resolve(TransactionContext2 transaction);

    TransactionContext2 resolve(String header);

    boolean isExcluded(List<SnapshotExitCall> exitCalls);

    String getDefaultExitName();

    String resolveExitName(TransactionContext2 transaction, TransactionExitPointType exitPointType, String exitPointName,
                           long transactionId, String requestGuid, boolean async, boolean correlate, long componentId);
}
