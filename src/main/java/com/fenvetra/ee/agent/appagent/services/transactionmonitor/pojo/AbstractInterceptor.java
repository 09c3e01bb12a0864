package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTLookup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InvocationBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * Base of the interceptors that start a business transaction at a plain Java method: the request is the
 * invocation itself, and subclasses narrow when a transaction starts, how it is named and what it snapshots.
 */
public abstract class AbstractInterceptor extends BaseTransactionInterceptor {
    public static volatile boolean skipRemaining;

    private static final CorrelationHandler correlationHandler = new CorrelationHandler();

    private volatile BTLookup btLookup;

    @Override
    public Object onMethodBegin(Object object, String className, String methodName, Object[] params, int methodId) {
        if (!isEnabled() || !shouldTrace()) {
            return null;
        }
        return intercept(object, className, methodName, params, methodId);
    }

    public Object intercept(Object object, String className, String methodName, Object[] params, int methodId) {
        Object state = super.onMethodBegin(object, className, methodName, params, methodId);
        if (state instanceof Byte && !isSnapshotAllowed(methodId)) {
            return createState((byte) ((Byte) state & ~FLAG_FORCE_SEND));
        }
        return state;
    }

    @Override
    public void onMethodEnd(Object state, Object object, String className, String methodName, Object[] params,
                            Throwable thrown, Object returnValue, int methodId) {
        afterCall(state, object, className, methodName, params, thrown, returnValue, methodId);
    }

    public void afterCall(Object state, Object object, String className, String methodName, Object[] params,
                          Throwable thrown, Object returnValue, int methodId) {
        super.onMethodEnd(state, object, className, methodName, params, thrown, returnValue, methodId);
    }

    protected Byte createState(byte flags) {
        return boxByte(flags);
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.POJO;
    }

    protected boolean isEnabled() {
        return isPojoEntryPoint() || !isDisabledForType();
    }

    protected boolean isPojoEntryPoint() {
        return false;
    }

    protected boolean shouldTrace() {
        return true;
    }

    @Override
    protected boolean allowsProcessing(int methodId) {
        return isTransactionAllowed(methodId);
    }

    protected boolean isTransactionAllowed(int methodId) {
        return true;
    }

    protected boolean isSnapshotAllowed(int methodId) {
        return true;
    }

    protected boolean isEntryPointMethod(int methodId) {
        return true;
    }

    protected boolean identifiesTransaction() {
        return false;
    }

    @Override
    protected boolean matchesTransaction(TransactionContext3 requestInfo, int methodId, boolean isDeferredEntry) {
        if (requestInfo == null || !isEntryPointMethod(methodId)) {
            return false;
        }
        if (identifiesTransaction()) {
            return identifyTransaction(requestInfo, methodId, isDeferredEntry);
        }
        return intercept(requestInfo, methodId, isDeferredEntry);
    }

    protected boolean identifyTransaction(TransactionContext3 requestInfo, int methodId, boolean isDeferredEntry) {
        return intercept(requestInfo, methodId, isDeferredEntry);
    }

    protected boolean intercept(TransactionContext3 requestInfo, int methodId, boolean isDeferredEntry) {
        return super.matchesTransaction(requestInfo, methodId, isDeferredEntry);
    }

    @Override
    protected BTLookup getTransactionService() {
        return getMonitorStrategy();
    }

    protected BTLookup getMonitorStrategy() {
        return getBtLookup();
    }

    protected BTLookup getBtLookup() {
        BTLookup lookup = btLookup;
        if (lookup == null) {
            lookup = createEntryPoint();
            btLookup = lookup;
        }
        return lookup;
    }

    protected BTLookup createEntryPoint() {
        return super.getTransactionService();
    }

    @Override
    protected RootNodeDescriptor getCallStackSettings() {
        return getRootNodeDescriptor();
    }

    protected RootNodeDescriptor getRootNodeDescriptor() {
        return RootNodeDescriptor.FIRST_INTERCEPTOR;
    }

    @Override
    protected TransactionContext3 buildRequestInfo(InterceptionContext interceptionContext, Object object,
                                                   String className, String methodName, Object[] params,
                                                   int methodId) {
        return ((InvocationBuilder) interceptionContext.get(InvocationBuilder.class))
                .build(object, className, methodName, params);
    }

    @Override
    protected void onTransactionStarted(InterceptionContext interceptionContext, String className,
                                        TransactionContext3 requestInfo) {
    }

    protected CorrelationHandler getCorrelationHandler() {
        return correlationHandler;
    }

    /**
     * Takes a correlation value read from an intercepted call as the incoming correlation of the thread's
     * transaction.
     */
    public static final class CorrelationHandler {

        public void setCorrelationValue(String correlationValue) {
            TransactionMonitorService.getTransactionMonitor().setCorrelation(correlationValue);
        }
    }
}
