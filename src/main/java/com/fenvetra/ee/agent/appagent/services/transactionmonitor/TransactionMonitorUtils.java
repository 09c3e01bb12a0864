package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The helpers of the transaction monitor base (active-call flag, object descriptions, report
 * name/value pairs) under the name that the remoting interceptors use.
 */
public abstract class TransactionMonitorUtils extends TransactionMonitorBase {
}
