package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Starts a POJO business transaction at the entry methods that the transaction match point configurer selects.
 */
public class EntryPointInterceptor extends MatchedEntryInterceptor {
}
