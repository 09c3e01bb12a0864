package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Bound by the transaction monitor registrar to the receive methods of the socket channel class: a socket read of
 * the current transaction.
 */
public class CustomReceiverExitInterceptor extends SocketReadInterceptor {
}
