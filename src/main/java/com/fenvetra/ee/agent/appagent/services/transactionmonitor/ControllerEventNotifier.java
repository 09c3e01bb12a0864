package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Bound by the transaction match point instrumenter to the first and last field reads of an
 * incoming Thrift message: it looks for the correlation field the caller sent.
 */
public class ControllerEventNotifier extends ThriftReadFieldBeginInterceptor {
}
