/*
 * Records outgoing JRMP remote calls as exit calls on the running transaction, but only while
 * TraceSupport reports tracing enabled. Each tracked call starts with an RmiCorrelationKey built
 * from the invoked object. That same object comes back as the ExitCallContext when snapshot
 * details are filled in, so startExitCall and addCallDetails must stay in step. One handler
 * instance serves every call and also supplies the exit point type. No work is done at method end
 * beyond the base class handling.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JrmpExitPointInterceptor  extends ExitCallInterceptor {
    /**
     * The logger name, the label, the interceptor name and the description are all produced at
     * class load by passing a literal through toXorChars and then xorDecrypt.
     */
    private static Logger logger = Logger.getLogger((xorDecrypt(toXorChars(""))));
    private static final String interceptorDescription = (xorDecrypt(toXorChars("")));
    private static final String interceptorName = (xorDecrypt(toXorChars("")));
    private static final int interceptorId = FastInterceptorClassRegistry.Id.JRMPExitPointInterceptor.ordinal();
    /**
     * Created once per interceptor and returned for every call, so anything it stores is shared
     * across calls; getExitPointType reads it too.
     */
    private final JrmpExitCallHandler exitCallHandler = new JrmpExitCallHandler();
    private static final String label = xorDecrypt(toXorChars(""));

    @Override
    public Object onMethodBegin2(Object invokedObject,
                                String methodSignature, String declaredType, Object[] paramValues,
                                int currentClassLoaderState) {
        boolean trace = logger.isTraceEnabled();
        // With TraceSupport off, returning null skips the base class begin logic, so the call is
        // not tracked; the label is logged only when trace logging is on.
        if (!TraceSupport.isEnabled())
        {
            if (trace)
            {
                logger.trace(label);
            }
            return null;
        }
        return super.onMethodBegin2(invokedObject, methodSignature, declaredType, paramValues, currentClassLoaderState);
    }

    @Override
    public void onMethodEnd2(Object invokedObject,
                             Object contextObject,
                             String methodSignature, String declaredType,
                             Object[] paramValues,
                             Throwable capturedThrowable,
                             Object returnValue,
                             int currentClassLoaderState) {
        // Adds nothing to the base class end handling; the tracing gate applies only at begin.
        super.onMethodEnd2(invokedObject, contextObject, methodSignature, declaredType, paramValues, capturedThrowable, returnValue, currentClassLoaderState);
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
    protected boolean requiresSnapshot() {
        return true;
    }

    @Override
    protected ExitCallContext startExitCall(InterceptionContext interceptionContext, ExitCallInterceptor interceptor,
                                            Object invokedObject, String methodSignature, String declaredType,
                                            Object[] paramValues, int currentClassLoaderState) {
        // The key wraps the invoked remote object. addCallDetails casts the context back to
        // RmiCorrelationKey, so returning any other ExitCallContext type here would fail there
        // with a ClassCastException.
        return new RmiCorrelationKey(this, invokedObject);
    }

    @Override
    protected ExitCallHandler createExitCallHandler(Object invokedObject, String methodSignature, String declaredType,
                                                    Object[] paramValues, Throwable capturedThrowable,
                                                    Object returnValue, TransactionContext transactionContext,
                                                    ExitCallContext exitCallContext) {
        return exitCallHandler;
    }

    @Override
    protected boolean isCallTracked(ExitCallContext exitCallContext) {
        return true;
    }

    @Override
    protected boolean shouldCaptureAtLevel(int currentClassLoaderState) {
        return true;
    }

    @Override
    protected boolean shouldCaptureOnEnd(int currentClassLoaderState) {
        // No end-of-call capture is asked for, which matches the empty captureState below.
        return false;
    }

    @Override
    protected void captureState(Object invokedObject, String methodSignature, String declaredType,
                                Object[] paramValues, Throwable capturedThrowable, Object returnValue,
                                TransactionContext2 transactionContext, int currentClassLoaderState) {
    }

    @Override
    protected void addCallDetails(ExitCallContext exitCallContext, Object invokedObject, String methodSignature,
                                  String declaredType, Object[] paramValues, Throwable capturedThrowable,
                                  Object returnValue, SnapshotExitCall snapshotExitCall) {
        // The snapshot detail string is the correlation key text, built when the details are
        // added; the logger is handed over for the key's own diagnostics.
        snapshotExitCall.setDetailString(((RmiCorrelationKey) exitCallContext).buildKey(logger));
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Delegating to the shared handler keeps the exit type reported here and by the handler
        // identical.
        return exitCallHandler.getExitPointType();
    }

    /**
     * Applies a per-character XOR in place: the char at index i is XORed with one of five fixed
     * keys chosen by i % 5. The result is interned, so repeated decodes share one String. Changing
     * the input array does not reach callers, because toXorChars hands over a new array each time.
     */
    private static String xorDecrypt(char[] cArr) {
        int i;
        char[] charr = cArr;
        int lenc;
        int lenci;
        char[] charsc;

        charsc = charr;
        lenc = charsc.length;
        lenci = 0;
        String ret;
        for (i = 0; (lenci = lenc) > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 68;
                    break;
            }
            charsc[i] ^= key;
        }
        ret = new String(charsc);
        return ret.intern();

    }

    /**
     * toCharArray gives a fresh array; a one-character input gets an extra XOR with 0x44 before
     * xorDecrypt applies its index-0 key.
     */
    private static char[] toXorChars(String s) {
        char[] charArr = s.toCharArray();
        if (charArr.length == 1) charArr[0] ^= 0x44;
        return charArr;
    }

}
