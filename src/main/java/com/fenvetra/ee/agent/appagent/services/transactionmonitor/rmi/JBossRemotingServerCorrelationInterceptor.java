/*
 * Extracts a correlation id from the first argument of an intercepted server call and hands it to
 * CorrelationContext. It calls a no-argument method on params[0] by reflection to get a Map,
 * removes the id entry from it, and records the id when it is non-null. The class also holds the
 * public static nestingDepth counter, which the JRMP interceptor reads and the Remoting 3
 * interceptor increments. Here the counter only decides whether the method returns early. Any end
 * callback fails with IllegalStateException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class JBossRemotingServerCorrelationInterceptor extends AbstractBciInterceptor
{
    private static final int interceptorId;
    static Logger log;
    private static final String name;
    private static final String description;
    private static final String[] lookupStrings;
    /**
     * Plain static int with no volatile or locking. It starts at 0 and is incremented by
     * JBossRemoting3ServerCorrelationInterceptor.
     */
    public static int nestingDepth;
    
    static {
        name = decodeString(decodeChars(""));
        description = decodeString(decodeChars(""));
        // Six strings: index 3 is the reflective method name, 2 is the map key, 0 is the
        // end-callback exception message, and the rest are log texts.
        lookupStrings = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
        interceptorId = FastInterceptorClassRegistry.Id.JBossRemotingServerCorrelationInterceptor.ordinal();
        JBossRemotingServerCorrelationInterceptor.log = Logger.getLogger(decodeString(decodeChars("")));
    }
    
    @Override
    public int getInterceptorId() {
        return JBossRemotingServerCorrelationInterceptor.interceptorId;
    }
    
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }
    
    @Override
    public Object onMethodBegin(final Object invoker, final String className, final String methodName, final Object[] params, final int interceptorKey) {
        // This read is outside the try, so a null or empty params array throws to the caller.
        final Object invocation = params[0];
        try {
            // A null result skips straight to the trace message. A non-Map result throws
            // ClassCastException, which is logged as a warning.
            Map payload = (Map)ReflectionHelper.invokeNoArgMethod(invocation, JBossRemotingServerCorrelationInterceptor.lookupStrings[3]);
            if (payload != null) {
                // remove takes the id out of the map, so it can be read from there only once.
                final String correlationId = (String)payload.remove(JBossRemotingServerCorrelationInterceptor.lookupStrings[2]);
                if (correlationId != null) {
                    CorrelationContext.getInstance().setCorrelationId(correlationId);
                    if (JBossRemotingServerCorrelationInterceptor.log.isDebugEnabled()) {
                        JBossRemotingServerCorrelationInterceptor.log.debug(JBossRemotingServerCorrelationInterceptor.lookupStrings[5] + correlationId);
                    }
                }
                // With the default depth 0, a call that has a payload stops here and the trace
                // message is never logged.
                if (JBossRemotingServerCorrelationInterceptor.nestingDepth == 0) {
                    return null;
                }
            }
            if (JBossRemotingServerCorrelationInterceptor.log.isTraceEnabled()) {
                JBossRemotingServerCorrelationInterceptor.log.trace(JBossRemotingServerCorrelationInterceptor.lookupStrings[1]);
            }
        }
        catch (Exception e) {
            // Reflection and cast failures are logged with the call's description and swallowed,
            // so every path returns null.
            JBossRemotingServerCorrelationInterceptor.log.warn(JBossRemotingServerCorrelationInterceptor.lookupStrings[4] + MethodExecutionEnvironment.toString(invoker, className, methodName, params), e);
        }
        return null;
    }
    
    @Override
    public void onMethodEnd(final Object invoker, final Object returnValue, final String className, final String methodName, final Object[] params, final Throwable t, final Object state, final int interceptorKey) {
        throw new IllegalStateException(JBossRemotingServerCorrelationInterceptor.lookupStrings[0]);
    }
    
    @Override
    public String getName() {
        return JBossRemotingServerCorrelationInterceptor.name;
    }
    
    @Override
    public String getDescription() {
        return JBossRemotingServerCorrelationInterceptor.description;
    }
    
    // First decoding step of an obfuscated string constant.
    private static char[] decodeChars(final String s) {
        final char[] buf = s.toCharArray();
        // Only single-character inputs get this extra XOR.
        if (buf.length == 1) {
            final char[] array = buf;
            final int n = 0;
            array[n] ^= '\u0011';
        }
        return buf;
    }
    
    // Second decoding step: XOR with a five-value key cycle.
    private static String decodeString(final char[] buf) {
        for (int base = buf.length, i = 0; i < base; ++i) {
            final char[] array = buf;
            final int n = i;
            // The key depends on the index modulo 5; index 5 reuses the key of index 0.
            array[n] ^= (char)((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 17 : 120) : 123) : 69) : 48);
        }
        return new String(buf).intern();
    }
}
