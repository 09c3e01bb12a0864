package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Bound by the transaction monitor registrar to the read methods of socket input streams: a socket read of
 * the current transaction.
 */
public class ClassMethodInterceptor extends SocketReadInterceptor {
}
