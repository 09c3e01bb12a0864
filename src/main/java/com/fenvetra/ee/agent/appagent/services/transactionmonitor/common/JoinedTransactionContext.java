package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

/**
 * A business transaction that a thread joins as the continuation of a correlated call.
 */
public class JoinedTransactionContext extends TransactionContext2 {

    public JoinedTransactionContext(BusinessTransaction2 businessTransaction) {
        super(businessTransaction);
    }
}
