/*
 * Turns intercepted calls into tracked JMS exit calls that require a snapshot. startExitCall
 * resets the current CorrelationStore state and wraps the interceptor, target object and arguments
 * in a RabbitMqExitCallContext. addCallDetails writes the first two arguments into the exit call's
 * detail string, and the shared RabbitMQExitCall instance serves as the handler. No state is
 * captured at any debug level, and while the reentrancy guard is active for this class's key,
 * startExitCall returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RabbitMqExitPointInterceptor extends ExitCallInterceptor {

    private static final String name         = "";
    /**
     * The logger category is the same string that getName and getDescription return.
     */
    private static final Logger LOG = Logger.getLogger(name);
    private static final int interceptorId = FastInterceptorClassRegistry.Id.RabbitMqExitPointInterceptor.ordinal();
    private static final String guardKey;

    static {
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
    protected boolean requiresSnapshot() {
        return true;
    }

    @Override
    protected ExitCallContext startExitCall(InterceptionContext interceptionContext, ExitCallInterceptor interceptor, Object enclosingScript,
            String currentScriptPPI, String uri, Object[] args, int stackTraceSnapshotDepth) {
        
        // A guard that is active for guardKey yields a null context, and no correlation reset
        // happens.
        if (TransactionMonitorService.getTransactionMonitor().getReentrancyGuard().isActive(guardKey)) {
            return null;
        }

        // Static reset, so it acts on CorrelationStore's shared current state rather than on any
        // one interceptor's store.
        CorrelationStore.resetCurrent();
        
        return new RabbitMqExitCallContext(interceptor, enclosingScript, args);
    }

    @Override
    protected boolean isCallTracked(ExitCallContext ctx) {
        // Every context this class creates is reported as tracked.
        return true;
    }

    @Override
    protected void addCallDetails(ExitCallContext ctx, Object enclosingScript,
            String currentScriptPPI, String uri, Object[] args,
            Throwable thrownException, Object result, SnapshotExitCall exitCall) {
        StringBuilder messageURI = new StringBuilder();
        
        // Each null argument is left out. With args[0] only, the detail is args[0] plus the fixed
        // suffix; with both null it is an empty string.
        if (args[0] != null) {
            messageURI.append(args[0])
                .append("");
        }
        if (args[1] != null) {
            messageURI.append(args[1]);
        }
        exitCall.setDetailString(messageURI.toString());
    }

    @Override
    protected ExitCallHandler createExitCallHandler(Object enclosingScript, String currentScriptPPI, String uri, Object[] args, Throwable thrownException, Object result, TransactionContext txContext, ExitCallContext ctx) {
        // All calls share the one RabbitMQExitCall instance that
        // RabbitMqInstrumentationModule.applyConfig configures.
        return RabbitMQExitCall.getInstance();
    }

    @Override
    protected boolean shouldCaptureAtLevel(int debuglevel) {
        // Together with shouldCaptureOnEnd, this turns capture off at every level, and
        // captureState is left empty.
        return false;
    }

    @Override
    protected boolean shouldCaptureOnEnd(int debuglevel) {
        return false;
    }

    @Override
    protected void captureState(Object enclosingScript, String currentScriptPPI, String uri, Object[] args, Throwable thrownException, Object result, TransactionContext2 txContext, int debuglevel) {
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }
}
