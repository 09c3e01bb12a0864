/*
 * Takes a correlation id out of a Map passed among the intercepted method's arguments and puts it
 * in CorrelationContext at method begin. The map is looked for in params[4] first, and in
 * params[5] only when the array holds at least six entries. The id is removed from the map, not
 * just read. On every path the method then checks AFastMethodInterceptor.toggleFlag and may raise
 * JBossRemotingServerCorrelationInterceptor.nestingDepth, a static counter shared with the sibling
 * interceptors. Any end callback fails with IllegalStateException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class JBossRemoting3ServerCorrelationInterceptor extends AbstractBciInterceptor
{
    private static final int interceptorId;
    static Logger log;
    private static final String name;
    private static final String description;
    private static final String[] lookupStrings;
    
    static {
        description = decodeString(decodeChars(""));
        name = decodeString(decodeChars(""));
        // Five strings: index 0 is the map key, 1 to 3 are log texts and 4 is the end-callback
        // exception message.
        lookupStrings = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
        interceptorId = FastInterceptorClassRegistry.Id.JBossRemoting3ServerCorrelationInterceptor.ordinal();
        JBossRemoting3ServerCorrelationInterceptor.log = Logger.getLogger(decodeString(decodeChars("")));
    }
    
    @Override
    public int getInterceptorId() {
        return JBossRemoting3ServerCorrelationInterceptor.interceptorId;
    }
    
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }
    
    @Override
    public Object onMethodBegin(final Object object, final String className, final String methodName, final Object[] params, final int interceptorKey) {
        // This is a local copy of the shared counter. It decides the early exit below and is the
        // base for the increment at the end.
        int nestingDepth = JBossRemotingServerCorrelationInterceptor.nestingDepth;
        extraction: {
            try {
                Map payload = null;
                // params[4] is read without a length check, so a call with fewer than five
                // arguments throws inside the try and is logged as a warning. params[5] is tried
                // only after its length is checked.
                if (params[4] instanceof Map) {
                    payload = (Map)params[4];
                }
                else if (params.length >= 6 && params[5] instanceof Map) {
                    payload = (Map)params[5];
                }
                if (payload != null) {
                    // remove means the entry is gone from the map after this call. A non-String
                    // value is still removed but then fails the cast into the catch.
                    final String correlationId = (String)payload.remove(JBossRemoting3ServerCorrelationInterceptor.lookupStrings[0]);
                    if (correlationId != null) {
                        CorrelationContext.getInstance().setCorrelationId(correlationId);
                        if (JBossRemoting3ServerCorrelationInterceptor.log.isDebugEnabled()) {
                            JBossRemoting3ServerCorrelationInterceptor.log.debug(JBossRemoting3ServerCorrelationInterceptor.lookupStrings[3] + correlationId);
                        }
                    }
                    // Breaking the label, rather than returning, skips only the trace message; the
                    // toggleFlag check below still runs.
                    if (nestingDepth == 0) {
                        break extraction;
                    }
                }
                if (JBossRemoting3ServerCorrelationInterceptor.log.isTraceEnabled()) {
                    JBossRemoting3ServerCorrelationInterceptor.log.trace(JBossRemoting3ServerCorrelationInterceptor.lookupStrings[2]);
                }
            }
            catch (Exception e) {
                JBossRemoting3ServerCorrelationInterceptor.log.warn(JBossRemoting3ServerCorrelationInterceptor.lookupStrings[1] + MethodExecutionEnvironment.toString(object, className, methodName, params), e);
            }
        }
        // Runs after every path, a caught exception included. Example: with depth 3 and the flag
        // set, the shared field becomes 4.
        if (AFastMethodInterceptor.toggleFlag) {
            nestingDepth++;
            JBossRemotingServerCorrelationInterceptor.nestingDepth = nestingDepth;
        }
        return null;
    }
    
    @Override
    public void onMethodEnd(final Object invoker, final Object returnValue, final String className, final String methodName, final Object[] params, final Throwable t, final Object state, final int interceptorKey) {
        // The message comes from lookupStrings[4]. onMethodBegin returns null, so no state would
        // reach this method anyway.
        throw new IllegalStateException(JBossRemoting3ServerCorrelationInterceptor.lookupStrings[4]);
    }
    
    @Override
    public String getName() {
        return JBossRemoting3ServerCorrelationInterceptor.name;
    }
    
    @Override
    public String getDescription() {
        return JBossRemoting3ServerCorrelationInterceptor.description;
    }
    
    // First decoding step of an obfuscated string constant.
    private static char[] decodeChars(final String s) {
        final char[] buf = s.toCharArray();
        // Only single-character inputs get this extra XOR before the main pass.
        if (buf.length == 1) {
            final char[] array = buf;
            final int n = 0;
            array[n] ^= '\u001d';
        }
        return buf;
    }
    
    // Second decoding step: XOR with a five-value key cycle.
    private static String decodeString(final char[] buf) {
        for (int base = buf.length, i = 0; i < base; ++i) {
            final char[] array = buf;
            final int n = i;
            // The key is picked from a five-entry cycle by index modulo 5, with constants of its
            // own for this class.
            array[n] ^= (char)((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 29 : 64) : 72) : 52) : 127);
        }
        // Interning returns one shared instance for equal decoded text.
        return new String(buf).intern();
    }
}
