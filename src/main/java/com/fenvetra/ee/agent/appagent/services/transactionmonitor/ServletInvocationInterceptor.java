package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionInterceptor;

/**
 * The servlet entry point interceptor as the servlet monitor registrar binds it to the service
 * methods of servlets, of their super classes and of the servlets that the container names.
 */
public class ServletInvocationInterceptor extends ServletTransactionInterceptor {
}
