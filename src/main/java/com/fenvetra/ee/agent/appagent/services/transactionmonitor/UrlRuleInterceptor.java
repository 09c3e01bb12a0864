package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionInterceptor;

/**
 * The servlet entry point interceptor as the servlet transaction monitor binds it to the methods
 * of its URL rules, exclusive of the other servlet interceptors.
 */
public class UrlRuleInterceptor extends ServletTransactionInterceptor {
}
