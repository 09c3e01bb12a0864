package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * An interceptor that runs in an order among the interceptors of the same method: the higher its
 * priority, the earlier it runs.
 */
public interface PrioritizedInterceptor {
}
