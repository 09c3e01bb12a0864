package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

/**
 * Request info that a POJO identifier interceptor returns for a call its handler skips, so that no
 * transaction starts for it.
 */
class PendingMBeanRegistration extends TransactionContext3 {

    PendingMBeanRegistration() {
        super(System.currentTimeMillis(), null);
    }
}
