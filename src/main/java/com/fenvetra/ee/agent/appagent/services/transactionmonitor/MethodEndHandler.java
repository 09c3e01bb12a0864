package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Hands the end of a monitored method to the method invocation loggers that the bindings of its
 * interceptor carry.
 */
public class MethodEndHandler extends DebugInterceptor {
}
