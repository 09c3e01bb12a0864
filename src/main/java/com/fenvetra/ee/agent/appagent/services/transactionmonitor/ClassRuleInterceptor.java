package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Starts a POJO business transaction at the methods of the target class of the POJO match point configurer.
 */
public class ClassRuleInterceptor extends MatchedEntryInterceptor {
}
