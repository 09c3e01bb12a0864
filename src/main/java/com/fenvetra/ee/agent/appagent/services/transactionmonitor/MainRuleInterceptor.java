package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Bound by the service monitor configurer to one of the entry methods of a stand-alone program.
 */
public class MainRuleInterceptor extends MainEntryInterceptor {
}
