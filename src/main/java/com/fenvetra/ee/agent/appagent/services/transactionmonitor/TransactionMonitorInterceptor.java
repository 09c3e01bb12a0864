package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The monitor interceptor as the transaction monitor configurator binds it to the methods of its
 * configured POJO rules.
 */
public class TransactionMonitorInterceptor extends TransactionMonitorInterceptor2 {
}
