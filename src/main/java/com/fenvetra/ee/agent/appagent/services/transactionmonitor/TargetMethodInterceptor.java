package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Starts a POJO business transaction at the target method of the POJO interface that the POJO match point configurer names.
 */
public class TargetMethodInterceptor extends MatchedEntryInterceptor {
}
