package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * An exit call as the asynchronous exit interceptors find it again by its correlation id: its id,
 * its type and the transaction that made it.
 */
public interface ExitCall {

    TransactionExitPointType getExitPointType();

    TransactionContext2 getEntryContext();
}
