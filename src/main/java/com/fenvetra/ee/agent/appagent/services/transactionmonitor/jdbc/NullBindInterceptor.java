/*
 * Interceptor that, when an intercepted call begins, records the call's first argument as a
 * null-bound parameter index on the target object. It records only when DbCamConfigListener
 * reports enabled, the first argument is an Integer, and the transaction monitor has a transaction
 * or thread context. Its flags ask the engine to pass parameters to onMethodBegin and to skip
 * onMethodEnd, so all work happens at method entry. The name and description are fixed at class
 * initialization, and the id is the ordinal of JDBCPreparedStatementNullBindInterceptor in the
 * fast interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

public class NullBindInterceptor extends AbstractBciInterceptor
{
    public static final String name;
    private static final String description;
    private static final int interceptorId;

    static
    {
        description = decodeString("".toCharArray());
        name = decodeString("".toCharArray());
        interceptorId = FastInterceptorClassRegistry.Id.JDBCPreparedStatementNullBindInterceptor.ordinal();
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Object onMethodBegin(Object target, String className, String methodName, Object[] params, int invocationId) {
        TransactionMonitor tm = TransactionMonitorService.getTransactionMonitor();
        TransactionContext2 txctx = tm.getTransactionContext();
        ThreadContext threadctx = tm.getThreadContext();

        // A call with no arguments has no parameter index to record.
        if ((params == null) || (params.length < 1)) {
            return null;
        }

        // A transaction context or a thread context is enough on its own; with neither, nothing is
        // recorded.
        if ((DbCamConfigListener.isEnabled()) &&
                ((params[0] instanceof Integer)) && (
                (txctx != null) || (threadctx != null))) {
            Integer parmno = (Integer)params[0];
            DebugFlags.recordNullBind(target, parmno, SqlStatementClassifier.NULL_MARKER);
        }

        return null;
    }

    @Override
    public void onMethodEnd(Object target, Object beginState, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, int invocationId)
    {
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    /**
     * XORs each char in place with 69, 45, 79, 56 or 109, chosen by index mod 5; the last case has
     * no break, but it ends the switch, so there is no fall-through.
     */
    private static String decodeString(char[] string) {
        int token = string.length;
        char[] ch = string;
        for (int i = 0; i < token; i++)
            switch (i % 5) {
            case 0:
                ch[i] ^= 69;
                break;
            case 1:
                ch[i] ^= 45;
                break;
            case 2:
                ch[i] ^= 79;
                break;
            case 3:
                ch[i] ^= 56;
                break;
            case 4:
                ch[i] ^= 109;
            }

        return new String(ch).intern();
    }
}
