/*
 * Instruments one custom exit call whose result gets a correlation header. Each intercepted call
 * gets a fresh ExitCallContext and a new CustomExitPointInterceptor handler, and is reported as
 * asynchronous, untracked and of type CUSTOM. A snapshot is always required and captured. Capture
 * happens only when the call ends, not at any level. At that point captureState resolves a
 * correlation header from the transaction context with the shared resolver and writes it into the
 * call's return value through ReflectionFlags.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.NameResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JoltExitInterceptor extends ExitCallInterceptor
{

    private static final String description = decodeChars("".toCharArray());

    private static final String name = decodeChars("".toCharArray());

    /**
     * The logger is named from name, so name must be declared above it: static fields initialize
     * in textual order, and moving this line up would pass a still-null name.
     */
    private static final Logger logger = Logger.getLogger(name);

    /**
     * The id is the enum constant's ordinal, so reordering the constants in
     * FastInterceptorClassRegistry.Id changes the id this interceptor reports.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.JoltExitInterceptor.ordinal();
    /**
     * A single resolver per interceptor instance, shared by every call that reaches captureState.
     */
    private final NameResolver nameResolver = new CorrelationHeaderBuilder2();

    @Override
    protected ExitCallContext startExitCall(InterceptionContext interceptionContext, ExitCallInterceptor exitCallInterceptor, Object obj, String s, String s1, Object[] objArray, int i)
    {
        // The context holds only this interceptor; none of the call's target, method or arguments
        // are stored in it.
        return new ExitCallContext(this);
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    protected boolean requiresSnapshot()
    {
        return true;
    }

    @Override
    protected boolean isCallTracked(ExitCallContext exitCallContext)
    {
        return false;
    }

    @Override
    protected boolean isAsyncCall(ExitCallContext exitCallContext)
    {
        return true;
    }

    @Override
    protected boolean shouldCaptureSnapshot()
    {
        return true;
    }

    @Override
    protected ExitCallHandler createExitCallHandler(Object obj, String s, String s1, Object[] objArray, Throwable throwable, Object obj1, TransactionContext _pTC, ExitCallContext _pECC)
    {
        // A new handler per call; none of the call's arguments are passed to it.
        return new CustomExitPointInterceptor();
    }

    @Override
    protected boolean shouldCaptureAtLevel(int i)
    {
        // Always false, so capture is driven only by shouldCaptureOnEnd.
        return false;
    }

    @Override
    protected boolean shouldCaptureOnEnd(int i)
    {
        return true;
    }

    @Override
    protected void captureState(Object obj, String s, String s1, Object[] objArray, Throwable throwable, Object returnVal, TransactionContext2 ctx, int i)
    {
        // The header comes from the current transaction context, so it differs per transaction.
        String correlationHeader = nameResolver.resolve(ctx);
        // The header is set on the returned object, so returnVal must be the object the caller
        // receives after the call.
        ReflectionFlags.setValue(logger, returnVal, correlationHeader);
    }

    @Override
    protected void addCallDetails(ExitCallContext exitCallContext, Object obj, String s, String s1, Object[] objArray, Throwable throwable, Object obj1, SnapshotExitCall snapshotExitCall)
    {
        // Noop
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    /**
     * Each char is XORed in place with one of five constants chosen by index modulo 5, so the
     * passed array is overwritten. The result is interned, so equal inputs yield the same String
     * instance.
     */
    private static String decodeChars(char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 36 : i % 5 == 1 ? 73 : i % 5 == 2 ? 42 : i % 5 == 3 ? 65 : 6));
        }
        return new String(chars).intern();
    }
}
