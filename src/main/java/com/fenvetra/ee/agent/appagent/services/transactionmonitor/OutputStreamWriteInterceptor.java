package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Bound by the transaction monitor registrar to the write method of socket output streams: a socket write of
 * the current transaction.
 */
public class OutputStreamWriteInterceptor extends SocketWriteInterceptor {
}
