/*
 * Records a correlation header string for each intercepted call, keyed by the call's first
 * argument. captureState builds the string from the transaction context, or uses an empty header
 * when there is no context. onMethodEnd removes the entry before the base class's end handling
 * runs. Capture is skipped while the transaction monitor's reentrancy guard is active for this
 * class's guard key, and the exit-point type reported is JMS.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RabbitMqClientCorrelationInterceptor extends ExitCallInterceptor {
    private static final String name         = "";
    /**
     * Taken from the enum constant's ordinal, so the id follows the declaration order of
     * FastInterceptorClassRegistry.Id.
     */
    private static int          interceptorId = FastInterceptorClassRegistry.Id.RabbitMqClientCorrelationInterceptor.ordinal();

    private static final Logger LOG;
    
    /**
     * Owned by this interceptor instance; entries are added in captureState and removed in
     * onMethodEnd, both keyed by args[0].
     */
    private final CorrelationStore correlationStore = new CorrelationStore();
    private static final String guardKey;

    static {
        // Initialised in the static block from the same string that getName and getDescription
        // return.
        LOG = Logger.getLogger(name);
        guardKey = "";
    }
    
    // === init methods ===

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return name;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected ExitCallContext startExitCall(InterceptionContext interceptionContext, ExitCallInterceptor interceptor, Object enclosingScript,
            String currentScriptPPI, String uri, Object[] args, int stackTraceSnapshotDepth) {
        return null;
    }

    @Override
    protected boolean requiresSnapshot() {
        return false;
    }

    @Override
    protected boolean isCallTracked(ExitCallContext ctx) {
        return false;
    }

    @Override
    protected void addCallDetails(ExitCallContext ctx, Object enclosingScript, String currentScriptPPI, String uri, Object[] args, Throwable thrownException, Object result, SnapshotExitCall exitCall) {
    }

    @Override
    protected ExitCallHandler createExitCallHandler(Object enclosingScript, String currentScriptPPI, String uri, Object[] args, Throwable thrownException, Object result, TransactionContext txContext, ExitCallContext ctx) {
        return null;
    }

    @Override
    protected boolean shouldCaptureAtLevel(int debuglevel) {
        // Accepts every debug level; shouldCaptureOnEnd returns false for every level.
        return true;
    }

    @Override
    protected boolean shouldCaptureOnEnd(int debuglevel) {
        return false;
    }

    @Override
    protected void captureState(Object enclosingScript,
            String currentScriptPPI, String uri, Object[] args, Throwable thrownException,
            Object result, TransactionContext2 txContext, int debuglevel) {
        // While the guard is active for guardKey, nothing is stored, so onMethodEnd's remove finds
        // no entry added by this call.
        if (TransactionMonitorService.getTransactionMonitor().getReentrancyGuard().isActive(guardKey)) {
            return;
        }
        
        if (txContext != null) {
            // The header is built from the live context, and its correlation support flag is
            // passed through to CorrelationHeaderBuilder.
            String correlationString = CorrelationHeaderBuilder.addCorrelationTail(txContext, txContext.supportsCorrelationHeaders());
            
            // A second capture with the same first argument calls put again under the same key
            // before onMethodEnd removes it.
            correlationStore.put(args[0], correlationString);
        }  else {
            // Without a transaction context, an empty header is still stored under the key, so
            // onMethodEnd always has an entry of this call to drop.
            correlationStore.put(args[0], CorrelationHeaderBuilder.emptyHeader());
        }
    }

    @Override
    public void onMethodEnd(Object returnValue, Object enclosingScript,
            String returnValueType, String currentScriptPPI, Object[] args,
            Throwable thrownException, Object methodContext,
            int stackTraceSnapshotDepth) {
        // Removal comes before super.onMethodEnd, so the base end handling runs with the entry for
        // args[0] already gone.
        correlationStore.remove(args[0]);

        super.onMethodEnd(returnValue, enclosingScript, returnValueType,
                currentScriptPPI, args, thrownException, methodContext,
                stackTraceSnapshotDepth);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }
}
