package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * Starts a transaction at a JAX-RS resource dispatch, named from the request through the configured URI
 * template.
 */
public class JaxRsEntryInterceptor extends BaseTransactionInterceptor {

    protected HttpRequestContext createContext() {
        return new HttpRequestContext();
    }

    @Override
    protected TransactionContext3 buildRequestInfo(InterceptionContext interceptionContext, Object object,
                                                   String className, String methodName, Object[] params,
                                                   int classLoaderId) {
        return createContext().initialize(interceptionContext, object, className, methodName, params);
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.SERVLET;
    }

    @Override
    protected void onTransactionStarted(InterceptionContext interceptionContext, String identifier,
                                        TransactionContext3 requestInfo) {
        TransactionMonitorService.getTransactionMonitor().getTransactionService()
                .startTransaction(identifier, CallType.SERVLET, identifier);
    }

    @Override
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getBaseTransactionInterceptorId();
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return getClass().getName();
    }
}
