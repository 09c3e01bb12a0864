package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * The entry point interceptor of Spring beans: bound to the methods of the registered beans, it
 * starts a Spring bean business transaction for a call it should intercept, with the bean call as
 * the request; subclasses look at the request data once the transaction has started.
 */
public class AbstractEntryPointInterceptor extends EntryPointInterceptorBase {

    @Override
    public int getInterceptorId() {
        return InterceptorIds.of(getClass());
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return getClass().getName();
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.SPRING_BEAN;
    }

    protected boolean shouldIntercept(Object invoker, String className, String methodName, Object[] params) {
        return true;
    }

    protected void onRequestData(InterceptionContext ctx, String methodName, TransactionContext3 transactionContext) {
    }

    @Override
    protected boolean shouldStartEntry(Object objectInstance, String className, String methodName, Object[] params) {
        return shouldIntercept(objectInstance, className, methodName, params);
    }

    @Override
    protected TransactionContext3 buildRequestInfo(InterceptionContext interceptionContext, Object object,
            String className, String methodName, Object[] params, int classLoaderId) {
        SpringBeanHandler handler = (SpringBeanHandler) interceptionContext.getComponent(SpringBeanHandler.class);
        return handler.createTransactionContext(object, className, methodName, params);
    }

    @Override
    protected void onTransactionStarted(InterceptionContext interceptionContext, String className,
            TransactionContext3 requestInfo) {
        onRequestData(interceptionContext, className, requestInfo);
        super.onTransactionStarted(interceptionContext, className, requestInfo);
    }
}
