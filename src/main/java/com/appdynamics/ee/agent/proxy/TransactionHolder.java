package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.util.javaspecific.ThreadSafeList;

class TransactionHolder {
    final BusinessTransaction2 businessTransaction;
    final ThreadSafeList correlation;

    TransactionHolder(BusinessTransaction2 businessTransaction) {
        this(businessTransaction, new ThreadSafeList());
    }

    TransactionHolder(BusinessTransaction2 businessTransaction, ThreadSafeList correlation) {
        this.businessTransaction = businessTransaction;
        this.correlation = correlation;
    }
}
