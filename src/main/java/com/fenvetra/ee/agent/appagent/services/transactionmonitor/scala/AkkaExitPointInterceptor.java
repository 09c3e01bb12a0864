/*
 * Tracks calls that leave the current transaction as custom exit points. onMethodBegin2 acts only
 * when interception is on and a transaction is active. In that case it delegates to the
 * ExitCallInterceptor base and records a correlation between the first call argument and the
 * transaction context. The base then calls the hooks overridden here: startExitCall wraps the
 * target in an AkkaExitCall, createExitCallHandler supplies an AkkaExitCallHandler, and
 * addCallDetails writes the call's details into the snapshot as name/value properties. Snapshots
 * are required and captured for every tracked call, every call counts as tracked, and state
 * capture is switched off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCall;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Exit-point interceptor for Akka calls, tracked as part of the current transaction.
 */
public class AkkaExitPointInterceptor extends ExitCallInterceptor {

    private static final String name;
    private static final String description;
    private static final int interceptorId;
    private static final NameValuePair defaultProperty;

    private static Logger logger;

    /**
     * Shared string table: indices 0 to 2 name the snapshot properties, 3 to 5 build the trace
     * message, and 6 and 7 form defaultProperty.
     */
    private static final String[] STRINGS;

    static {
        // Assignment order matters: defaultProperty reads STRINGS[6] and STRINGS[7], so STRINGS
        // must be set before it. Otherwise class initialisation would fail with a
        // NullPointerException.
        String[] strings = new String[8];
        description = decode(toChars(""));
        name = decode(toChars(""));
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        strings[5] = decode(toChars(""));
        strings[6] = decode(toChars(""));
        strings[7] = decode(toChars(""));
        STRINGS = strings;
        // The id is the enum ordinal, so it stays correct only while the registry's Id enum keeps
        // this constant's position.
        interceptorId = FastInterceptorClassRegistry.Id.AkkaExitPointInterceptor.ordinal();
        defaultProperty = new NameValuePair(STRINGS[6], STRINGS[7]);
        logger = Logger.getLogger(decode(toChars("")));
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Object onMethodBegin2(Object invokedObject, String className, String methodName, Object[] paramValues, int invocationCount) {

        // This check is repeated in onMethodEnd2, so each hook returns early on its own whenever
        // interception is disabled.
        if (AgentState.isInterceptionDisabled()) {
            //just pass through
            return null;
        }

        TransactionContext2 txInfo = TransactionMonitorService.getTransactionMonitor().getCurrentTransaction();
        Object state;
        if (txInfo != null) {
            //tx is started, we can do our work, and pass state to onMethodEnd

            state = super.onMethodBegin2(invokedObject, className, methodName, paramValues, invocationCount);

            // The first argument is the correlation key, so paramValues must be non-null and hold
            // at least one element whenever a transaction is active.
            ExitCallCorrelator.storeCorrelation(paramValues[0], txInfo.getContext());
        } else {
            if (logger.isTraceEnabled()) {
                // The new Exception() is logged only for its stack trace, which shows where a call
                // arrived with no transaction. The message is STRINGS[5], the class name,
                // STRINGS[3], the method name and STRINGS[4], joined in that order.
                logger.trace(STRINGS[5] + className + STRINGS[3] + methodName + STRINGS[4],
                        new Exception());
            }
            //Null is passed through, nothing to do at onMethodEnd
            state = null;
        }
        return state;
    }

    @Override
    public void onMethodEnd2(Object invokedObject, Object state, String className, String methodName, Object[] paramValues, Throwable thrownExceptionIfAny, Object returnValue, int invocationCount) {

        if (AgentState.isInterceptionDisabled()) {
            //nothing to do
            return;
        }

        // The state from onMethodBegin2 is passed through unchanged, including null when no
        // transaction was active at begin.
        super.onMethodEnd2(invokedObject, state, className, methodName, paramValues, thrownExceptionIfAny, returnValue, invocationCount);
    }

    @Override
    protected ExitCallContext startExitCall(InterceptionContext runtimeContext, ExitCallInterceptor interceptor,
                                            Object obj, String className, String methodName, Object[] params, int invocationCount) {

        // The exit call context is built from the intercepted object only; the class name, method
        // name and parameters are not used.
        ExitCallContext exCallContext = AkkaExitCall.create(this, obj);
        return exCallContext;
    }

    @Override
    protected boolean requiresSnapshot() {
        return true;
    }

    @Override
    protected boolean shouldCaptureSnapshot() {
        return true;
    }

    @Override
    protected boolean isCallTracked(ExitCallContext exitCallContext) {
        return true;
    }

    /**
     * Not supported.
     *
     */
    protected HttpExitCall createHttpExitCall(Object obj, String className, String methodName, Object[] params) {
        return null;
    }

    @Override
    protected ExitCallHandler createExitCallHandler(Object obj, String className, String methodName, Object[] params, Throwable thrown, Object retval, TransactionContext transactionContext, ExitCallContext exitCallContext) {
        ExitCallHandler exitCallHandler = new AkkaExitCallHandler();
        return exitCallHandler;
    }

    /**
     * Together with shouldCaptureOnEnd and the empty captureState below, this turns off state
     * capture at every invocation level.
     */
    @Override
    protected boolean shouldCaptureAtLevel(int invocationCount) {
        return false;
    }

    @Override
    protected boolean shouldCaptureOnEnd(int invocationCount) {
        return false;
    }

    @Override
    protected void captureState(Object obj, String className, String methodName, Object[] params, Throwable thrown, Object retval, TransactionContext2 transactionContext, int invocationCount) {
    }

    @Override
    protected void addCallDetails(ExitCallContext exitCallContext, Object obj, String className, String methodName, Object[] params,
            Throwable thrown, Object retval, SnapshotExitCall snapshotExitCall) {
        // add details about the call
        AkkaExitCall akkaExitCall = (AkkaExitCall) exitCallContext;

        NameValuePair[] namevals;
        // Four properties are written only when an optional detail exists and
        // ExitCallCorrelator.debugMode is 0. For example, an optional detail with debugMode 1
        // falls through to the three-property array below, so the optional detail is dropped.
        if (akkaExitCall.getOptionalDetail() != null) {
            namevals = new NameValuePair[]{
                    new NameValuePair(STRINGS[1], akkaExitCall.getPrimaryDetail()),
                    new NameValuePair(STRINGS[0], String.valueOf(akkaExitCall.getSecondaryDetail())),
                    new NameValuePair(STRINGS[2], akkaExitCall.getOptionalDetail()),
                    defaultProperty};
            if (ExitCallCorrelator.debugMode == 0) {
                snapshotExitCall.setProperties(namevals);
                return;
            }
        }
        namevals = new NameValuePair[]{
                new NameValuePair(STRINGS[1], akkaExitCall.getPrimaryDetail()),
                new NameValuePair(STRINGS[0], String.valueOf(akkaExitCall.getSecondaryDetail())),
                defaultProperty};

        snapshotExitCall.setProperties(namevals);


    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Every call intercepted here is reported with the CUSTOM exit point type.
        return TransactionExitPointType.CUSTOM;
    }

    // Prepares an obfuscated string constant for decoding.
    private static char[] toChars(String encoded) {
        // Only one-character inputs get an extra XOR with 0x4a before decode applies its own key.
        // Longer inputs pass through unchanged.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4a;
        }
        return chars;
    }

    // Decodes an obfuscated string constant.
    private static String decode(char[] chars) {
        // Each character is XORed with a key chosen by its index modulo 5, so the five keys repeat
        // in a cycle. For example, index 7 uses the case-2 key, 69. Applying the same XOR twice
        // restores the input. The result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
