/*
 * Writes a correlation header, taken from the current transaction's sequence number, into the
 * result of an intercepted RMI client call by reflection. It never opens or tracks an exit call of
 * its own: startExitCall and createExitCallHandler return null, and snapshots, tracking and
 * capture at level are all off. The only active path is at method end, where captureState receives
 * the return value and passes it to setCorrelationHeader. The field name, the method name, the
 * header key and the log texts all come from the strings table built at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.Serializable;
import java.util.Map;

/**
 * Sets the correlation header on the object returned by the intercepted call.
 */
public class RmiCorrelationInterceptor extends ExitCallInterceptor {
    private static final String interceptorDescription;
    private static final String interceptorName;

    private static final String[] strings;
    private static final int interceptorId;
    private static final Logger logger;
    private static final Class[] parameterTypes;

    static {

        // Ten slots used by setCorrelationHeader and captureState: 4 names the attribute map
        // field, 5 the fallback method, 8 the header key and 9 the warning text; the rest are
        // debug log fragments.
        String[] strs = new String[10];

        interceptorDescription = (decodeString(decodeCharArray("")));
        interceptorName = (decodeString(decodeCharArray("")));


        strs[0] = decodeString(decodeCharArray(""));
        strs[1] = decodeString(decodeCharArray(""));
        strs[2] = decodeString(decodeCharArray(""));
        strs[3] = decodeString(decodeCharArray(""));
        strs[4] = decodeString(decodeCharArray(""));
        strs[5] = decodeString(decodeCharArray(""));
        strs[6] = decodeString(decodeCharArray(""));
        strs[7] = decodeString(decodeCharArray(""));
        strs[8] = decodeString(decodeCharArray(""));
        strs[9] = decodeString(decodeCharArray(""));
        strings = strs;
        // The id is the ordinal of the registry enum constant, so it follows that enum's
        // declaration order.
        interceptorId = FastInterceptorClassRegistry.Id.SpringRMIClientCorrelationInterceptor.ordinal();
        logger = Logger.getLogger((decodeString(decodeCharArray(""))));
        // Signature of the fallback method found by reflection: a String key and a Serializable
        // value, matching the header key and the header string passed in setCorrelationHeader.
        parameterTypes = new Class[]{String.class, Serializable.class};
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        // captureState works on returnValue, and this flag asks the base class to pass the
        // returned object through to the end hook.
        return true;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    @Override
    protected ExitCallContext startExitCall(InterceptionContext interceptionContext, ExitCallInterceptor interceptor,
                                            Object invokedObject, String methodSignature, String declaredType, Object[] paramValues, int currentClassLoaderState) {
        // No exit call context is created; this interceptor only writes into the returned object.
        return null;
    }

    @Override
    protected boolean requiresSnapshot() {
        return false;
    }

    @Override
    protected boolean isCallTracked(ExitCallContext exitCallContext) {
        return false;
    }

    @Override
    protected ExitCallHandler createExitCallHandler(Object invokedObject, String methodSignature, String declaredType,
                                                    Object[] paramValues, Throwable capturedThrowable,
                                                    Object returnValue, TransactionContext transactionContext,
                                                    ExitCallContext exitCallContext) {
        return null;
    }

    @Override
    protected boolean shouldCaptureAtLevel(int currentClassLoaderState) {
        return false;
    }

    @Override
    protected boolean shouldCaptureOnEnd(int currentClassLoaderState) {
        // This is the only capture switch that is on, so captureState runs at method end, once the
        // returned object exists.
        return true;
    }

    @Override
    protected void captureState(Object invokedObject, String methodSignature, String declaredType,
                                Object[] paramValues, Throwable capturedThrowable, Object returnValue,
                                TransactionContext2 transactionContext, int currentClassLoaderState) {
        try {
            // With a transaction, the header encodes its current sequence number. Without one, an
            // empty header from CorrelationHeaderBuilder is written instead.
            setCorrelationHeader(returnValue,
                    (transactionContext != null) ?
                            CorrelationHeaderBuilder.formatSequenceNumber(transactionContext,
                                    transactionContext.getSequenceNumber()) :
                            CorrelationHeaderBuilder.emptyHeader());
        }
        catch (ReflectionException2 re) {
            // A reflection failure is caught here rather than propagated into the application
            // call. Silent ones are dropped, and the rest are logged at warn level with the cause.
            if (!re.isSilent()) {
                logger.warn(strings[9], re);
            }
        }
    }

    @Override
    protected void addCallDetails(ExitCallContext exitCallContext, Object invokedObject, String methodSignature,
                                  String declaredType, Object[] paramValues, Throwable capturedThrowable,
                                  Object returnValue, SnapshotExitCall snapshotExitCall) {
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.RMI;
    }

    /**
     * The returned object is the target. If its field named by strings[4] holds a Map, the header
     * is put there under key strings[8]. If that field holds null, the header is passed to the
     * method named by strings[5] instead. A null target is only logged at debug level.
     */
    private void setCorrelationHeader(Object invocationContext, String correlationHeader)
            throws ReflectionException2 {
        if (invocationContext != null) {
            Map invocationAttributes = (Map)
                    ReflectionHelper.getFieldValueChecked(invocationContext, strings[4], true);

            if (invocationAttributes == null) {
                // The reflective call uses the (String, Serializable) signature from
                // parameterTypes; the header, a String, satisfies Serializable.
                ReflectionHelper.invokeMethodChecked(invocationContext, strings[5], parameterTypes, new Object[]{
                        strings[8], correlationHeader});
                // With debug logging off, the fallback path ends right after the reflective call.
                if (!logger.isDebugEnabled()) {
                    return;
                }
                logger.debug(strings[3] + correlationHeader + strings[6] + strings[7]);
                if (!AgentFlags.enabled) {
                    return;
                }
            }
            // put replaces any value already stored under the same key, so repeated calls leave
            // only the latest header.
            invocationAttributes.put(strings[8], correlationHeader);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[3] + correlationHeader + strings[6] + strings[0]);
            }
        }
        else if (logger.isDebugEnabled()) {
            logger.debug(strings[2] + correlationHeader + strings[1]);
        }
    }

    /**
     * Same in-place XOR scheme as in JrmpExitPointInterceptor, with its own five keys cycling by
     * index; the output is interned.
     */
    private static String decodeString(char[] cArr) {
        int i;
        char[] charsc = cArr;
        int lenc;
        int lenci;
        char[] charsci;

        charsci = charsc;
        lenc = charsci.length;
        lenci = 0;
        String ret;
        for (i = 0; (lenci = lenc) > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 100;
                    break;
            }
            charsci[i] ^= key;
        }
        ret = new String(charsci);
        return ret.intern();

    }

    /**
     * A one-character input is XORed with 0x64 before decodeString applies its index-0 key.
     */
    private static char[] decodeCharArray(String s) {
        char[] charArr = s.toCharArray();
        if (charArr.length == 1) charArr[0] ^= 0x64;
        return charArr;
    }
}
