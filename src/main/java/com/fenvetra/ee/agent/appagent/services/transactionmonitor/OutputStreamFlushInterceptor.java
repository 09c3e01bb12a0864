package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Bound by the transaction monitor registrar to the flush method of socket output streams: a socket write of
 * the current transaction.
 */
public class OutputStreamFlushInterceptor extends SocketWriteInterceptor {
}
