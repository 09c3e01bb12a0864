package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CustomReceiverExitInterceptor;

/**
 * The fast instance of the custom message receiver interceptor that the JMS rules bind by class.
 */
public class JmsFastInterceptor extends CustomReceiverExitInterceptor {
}
