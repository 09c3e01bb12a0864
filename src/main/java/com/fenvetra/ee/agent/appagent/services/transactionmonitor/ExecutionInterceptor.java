package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * An interceptor of the hand-off of work to another thread: it names the object that identifies
 * the work on both sides of the hand-off.
 */
public interface ExecutionInterceptor {
}
