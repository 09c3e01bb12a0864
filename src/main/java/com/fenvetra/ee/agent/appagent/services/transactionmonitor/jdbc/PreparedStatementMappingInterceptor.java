/*
 * Interceptor that, after an intercepted call returns, pairs the returned object with the trimmed
 * SQL string from the call's first argument and passes both to DebugFlags.recordStatement. It acts
 * when DebugFlags is active or the transaction monitor has a transaction or thread context, and it
 * passes that context check along as the mapping flag. onMethodBegin does nothing. The flags ask
 * the engine for parameters, for the end callback and for the return value, all of which
 * onMethodEnd uses.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.util.org.apache.log4j.Logger;

public class PreparedStatementMappingInterceptor extends AbstractBciInterceptor
{
    public static final Logger logger;
    private static final String name;
    private static final String description;
    private static final int interceptorId;
    /**
     * Initialized in textual order, before the static block runs. decodeCharArray changes only
     * one-character inputs, XORing that char with 91 before decodeString applies its own keys.
     */
    private static final String tracePrefix = decodeString(decodeCharArray(""));

    static {
        char[] a=decodeCharArray(""); name = decodeString(a);
        char[] b=decodeCharArray(""); description = decodeString(b);
        char[] c=decodeCharArray(""); logger = Logger.getLogger(decodeString(c));
        interceptorId = FastInterceptorClassRegistry.Id.JDBCPreparedStatementMappingInterceptor.ordinal();
    }

    public PreparedStatementMappingInterceptor()
    {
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
        return null;
    }

    @Override
    public void onMethodEnd(Object target, Object beginState, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, int invocationId)
    {
        // Also passed to recordStatement, so the recorded entry can tell a context-backed call
        // apart from one seen only because debugging is active.
        boolean mapping = TransactionMonitorService.getTransactionMonitor().getTransactionContext() != null
                || TransactionMonitorService.getTransactionMonitor().getThreadContext() != null;

        if (DebugFlags.isActive() || mapping) {
            Object statement = returnValue;
            // Requires params[0] to be a non-null String; another type throws ClassCastException
            // and null throws NullPointerException inside this callback. Trimming means SQL that
            // differs only in leading or trailing whitespace is recorded identically.
            String sql = ((String)params[0]).trim();

            // The returned object is recorded even if it is null, for example when the call threw
            // and thrown is set, because thrown is not checked.
            DebugFlags.recordStatement(statement, sql, mapping);
            if (logger.isTraceEnabled())
                logger.trace(tracePrefix+sql);
        }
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
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    /**
     * Leaves strings of any length other than one unchanged. A single char is XORed with 91 here,
     * and decodeString then XORs index 0 again with 70.
     */
    private static char[] decodeCharArray(String paramString) {
        char[] token = paramString.toCharArray();
        if (token.length == 1) token[0] ^= 91;
        return token;
    }

    private static String decodeString(char[] string) {
        int size = string.length;
        char[] token = string;
        for (int i = 0; i < size; i++)
            switch (i % 5) {
            case 0:
                token[i] ^= 70;
                break;
            case 1:
                token[i] ^= 67;
                break;
            case 2:
                token[i] ^= 111;
                break;
            case 3:
                token[i] ^= 87;
                break;
            case 4:
                token[i] ^= 91;
                break;
            }
        return new String(token).intern();
    }
}
