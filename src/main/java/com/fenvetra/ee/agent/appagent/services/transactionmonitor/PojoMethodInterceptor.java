package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Starts a POJO business transaction at the operations that the POJO match point configurer reads from its configured operation matches.
 */
public class PojoMethodInterceptor extends MatchedEntryInterceptor {
}
