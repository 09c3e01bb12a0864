package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

/**
 * The part of a business transaction that continues on another thread from an async correlation context.
 */
public class AsyncTransactionContext extends TransactionContext2 {

    public AsyncTransactionContext(BusinessTransaction2 businessTransaction) {
        super(businessTransaction);
    }
}
