package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Bound by the service monitor configurer to one of the methods that end a stand-alone program's work.
 */
public class FifthExitMethodInterceptor extends MainExitInterceptor {
}
