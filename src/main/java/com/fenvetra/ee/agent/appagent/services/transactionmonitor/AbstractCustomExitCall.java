/*
 * Base for custom exit-call interceptors: on each intercepted call it resolves an exit name, turns
 * the call's parameters into one argument through the subclass, and passes both to the subclass's
 * recordValue. startExitCall wraps the parameters in a CustomExitCallContext, and captureState
 * does the naming and recording. addCallDetails later copies that context's detail string into the
 * snapshot exit call. Every call reports the CUSTOM exit point type and asks for a snapshot.
 * Subclasses supply buildArgument, recordValue and getLogger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.NameResolver;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AbstractCustomExitCall extends ExitCallInterceptor {
    public static boolean controlFlag;


    /**
     * Constants decoded once at class load; index 0 is the exit point name and the rest are log
     * messages used by captureState.
     */
    private static final String[] strings = new String[]{
            xorDecode("".toCharArray()),
            xorDecode("".toCharArray()),
            xorDecode("".toCharArray()),
            xorDecode("".toCharArray()),
            xorDecode("".toCharArray()),
    };
    private static final String CUSTOM_EXIT = strings[0];

    /**
     * When set, captureState discards the name resolved from the transaction and uses the
     * resolver's default name even when a transaction context exists.
     */
    public static boolean useFallbackName;

    @Override
    protected ExitCallContext startExitCall(InterceptionContext interceptionContext, ExitCallInterceptor interceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int level) {
        // Each intercepted call gets its own context that holds the raw parameter array and this
        // interceptor.
        return new CustomExitCallContext(paramValues, this);
    }

    /**
     * captureState calls this only with a non-null, non-empty parameter array.
     */
    protected abstract Object buildArgument(Object[] paramValues);

    /**
     * Receives buildArgument's result and the resolved exit name; any exception thrown here is
     * caught and logged by captureState rather than reaching the instrumented code.
     */
    protected abstract void recordValue(Object value, String exitName)
            throws ClassNotFoundException, ReflectionException2;

    protected abstract Logger getLogger();

    @Override
    protected ExitCallHandler createExitCallHandler(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable t, Object returnValue, TransactionContext txContext, ExitCallContext context) {
        // The handler comes from the factory alone; none of the call's arguments, the throwable or
        // the return value affect which handler is used.
        return ExitCallHandlerFactory.create();
    }

    @Override
    protected boolean shouldCaptureAtLevel(int level) {
        return true;
    }

    @Override
    protected boolean shouldCaptureOnEnd(int level) {
        return false;
    }

    @Override
    protected void captureState(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable t, Object returnValue, TransactionContext2 txContext, int level) {
        NameResolver resolver = TransactionMonitorService.getInstance().getNameResolver();
        String exitName;
        if (txContext != null) {
            // The exit name is built from the transaction id, request GUID and component id of the
            // current transaction, with the CUSTOM type and this class's exit point name.
            exitName = resolver.resolveExitName(txContext, getExitPointType(), getExitPointName(), txContext.getTransactionInfo().getTransactionId(), txContext.getRequestGuid(), false, true, txContext.getTransactionInfo().getComponentId());
            if (useFallbackName) {
                exitName = resolver.getDefaultExitName();
            }
        } else {
            // Without a transaction context, the resolver's default name is used.
            exitName = resolver.getDefaultExitName();
        }
        Logger log = getLogger();
        // The guard avoids building the message string when debug output is off.
        if (log.isDebugEnabled()) {
            log.debug(strings[3] + exitName + "");
        }
        try {

            // A null or empty parameter array ends the call without recording anything; only a
            // debug message is written.
            if (paramValues == null) {
                log.debug(strings[2]);
                return;
            }
            if (paramValues.length == 0) {
                log.debug(strings[4]);
                return;
            }
            recordValue(buildArgument(paramValues), exitName);
        } catch (Throwable e) {
            log.error(strings[1], e);
        }
    }

    @Override
    protected boolean requiresSnapshot() {
        return true;
    }

    @Override
    protected boolean isCallTracked(ExitCallContext exitCallContext) {
        // Tracking follows requiresSnapshot, so both answers stay true together unless a subclass
        // overrides one of them.
        return requiresSnapshot();
    }

    @Override
    protected void addCallDetails(ExitCallContext exitCallContext, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable t, Object returnValue, SnapshotExitCall call) {
        // Only contexts created by startExitCall carry a detail string to copy; any other context
        // leaves the snapshot call unchanged.
        if ((exitCallContext instanceof CustomExitCallContext)) {
            call.setDetailString(exitCallContext.getDetailString());
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName() {
        return CUSTOM_EXIT;
    }


    // Decodes an obfuscated string constant with a five-byte repeating XOR key.
    private static String xorDecode(char[] chars) {
        for (int i = 0, iLen = chars.length; i < iLen; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 94);
                    break;
                case 1:
                    c = (char) (c ^ 14);
                    break;
                case 2:
                    c = (char) (c ^ 75);
                    break;
                case 3:
                    c = (char) (c ^ 123);
                    break;
                default:
                    c = (char) (c ^ 118);
                    break;
            }
            chars[i] = c;
        }
        return new String(chars).intern();
    }

}
