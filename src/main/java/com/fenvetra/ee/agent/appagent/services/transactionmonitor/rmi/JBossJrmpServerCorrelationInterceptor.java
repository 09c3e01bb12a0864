/*
 * Reads a correlation id from the first argument of an intercepted server call and stores it in
 * CorrelationContext before the call runs. onMethodBegin gets a payload Map from params[0] by
 * calling a no-argument method on it by reflection. It takes one entry from that map and calls a
 * further no-argument method on the entry to obtain the id string. It reads the static
 * JBossRemotingServerCorrelationInterceptor.nestingDepth and may flip
 * AFastMethodInterceptor.toggleFlag, both static fields the sibling interceptors also use. All
 * work is done at method begin, and any end callback fails with IllegalStateException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class JBossJrmpServerCorrelationInterceptor extends AbstractBciInterceptor
{
    /**
     * Ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, read once during
     * class initialization.
     */
    private static final int interceptorId;
    private static Logger log;
    private static final String name;
    private static final String description;
    /**
     * Eight strings addressed by index: 6 and 7 are method names for reflection, 4 is the payload
     * map key, 0 is the end-callback exception message, and the rest are log texts.
     */
    private static final String[] lookupStrings;
    
    static {
        description = decodeString(decodeChars(""));
        name = decodeString(decodeChars(""));
        lookupStrings = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
        interceptorId = FastInterceptorClassRegistry.Id.JBossJRMPServerCorrelationInterceptor.ordinal();
        JBossJrmpServerCorrelationInterceptor.log = Logger.getLogger(decodeString(decodeChars("")));
    }
    
    @Override
    public int getInterceptorId() {
        return JBossJrmpServerCorrelationInterceptor.interceptorId;
    }
    
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // Returning true asks for the call's arguments, and onMethodBegin depends on them because
        // it reads params[0].
        return true;
    }
    
    @Override
    public Object onMethodBegin(final Object invoker, final String className, final String methodName, final Object[] params, final int interceptorKey) {
        // The shared counter is read once, so every check below sees the same value even if
        // another thread changes the field.
        final int nestingDepth = JBossRemotingServerCorrelationInterceptor.nestingDepth;
        final boolean hasLogDebugEnabled = JBossJrmpServerCorrelationInterceptor.log.isDebugEnabled();
        // This read is outside the try, so a null or empty params array throws to the caller
        // instead of reaching the warning below.
        final Object invocation = params[0];
        try {
            // A result that is not a Map fails this cast with ClassCastException, which the catch
            // logs as a warning.
            final Map payload = (Map)ReflectionHelper.invokeNoArgMethod(invocation, JBossJrmpServerCorrelationInterceptor.lookupStrings[6]);
            if (payload != null) {
                final Object contextResponseId = payload.get(JBossJrmpServerCorrelationInterceptor.lookupStrings[4]);
                // The "missing id" debug message is skipped once an id was read, unless the nesting depth is set.
                responseId: {
                    if (contextResponseId != null) {
                        // The map entry is not the id itself; the id comes from a no-argument
                        // method on it, and a non-String result fails the cast into the warning
                        // path.
                        final String correlationId = (String)ReflectionHelper.invokeNoArgMethod(contextResponseId, JBossJrmpServerCorrelationInterceptor.lookupStrings[7]);
                        if (correlationId != null) {
                            // A null id skips setCorrelationId entirely, so this call never sets
                            // the context to null.
                            CorrelationContext.getInstance().setCorrelationId(correlationId);
                            if (hasLogDebugEnabled) {
                                JBossJrmpServerCorrelationInterceptor.log.debug(JBossJrmpServerCorrelationInterceptor.lookupStrings[5] + correlationId);
                            }
                        }
                        // Example: with depth 0 and an entry present, the block ends here and the
                        // check below returns null with no further logging. With depth 2, the flag
                        // flips and the debug message at index 3 is still logged.
                        if (nestingDepth == 0) {
                            break responseId;
                        }
                        AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;
                    }
                    if (hasLogDebugEnabled) {
                        JBossJrmpServerCorrelationInterceptor.log.debug(JBossJrmpServerCorrelationInterceptor.lookupStrings[3]);
                    }
                }
                // Once a payload exists and depth is 0 the method returns here, so the message at
                // index 1 is logged only when the payload is null or the depth is nonzero.
                if (nestingDepth == 0) {
                    return null;
                }
            }
            if (hasLogDebugEnabled) {
                JBossJrmpServerCorrelationInterceptor.log.debug(JBossJrmpServerCorrelationInterceptor.lookupStrings[1]);
            }
        }
        catch (Exception e) {
            // Any Exception from reflection or the casts is logged with a description of the call
            // and is not rethrown. Every path returns null.
            JBossJrmpServerCorrelationInterceptor.log.warn(JBossJrmpServerCorrelationInterceptor.lookupStrings[2] + MethodExecutionEnvironment.toString(invoker, className, methodName, params), e);
        }
        return null;
    }
    
    @Override
    public void onMethodEnd(final Object invoker, final Object returnValue, final String className, final String methodName, final Object[] params, final Throwable t, final Object state, final int interceptorKey) {
        // Because onMethodBegin always returns null, no per-call state reaches this method.
        throw new IllegalStateException(JBossJrmpServerCorrelationInterceptor.lookupStrings[0]);
    }
    
    @Override
    public String getName() {
        return JBossJrmpServerCorrelationInterceptor.name;
    }
    
    @Override
    public String getDescription() {
        return JBossJrmpServerCorrelationInterceptor.description;
    }
    
    // First decoding step of an obfuscated string constant.
    private static char[] decodeChars(final String s) {
        final char[] buf = s.toCharArray();
        // Only single-character inputs get this extra XOR. Longer inputs pass through unchanged.
        if (buf.length == 1) {
            final char[] array = buf;
            final int n = 0;
            array[n] ^= '\u001b';
        }
        return buf;
    }
    
    // Second decoding step: XOR with a five-value key cycle.
    private static String decodeString(final char[] buf) {
        for (int base = buf.length, i = 0; i < base; ++i) {
            final char[] array = buf;
            final int n = i;
            // The key depends on the index modulo 5, so for example index 7 uses the same key as
            // index 2.
            array[n] ^= (char)((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 27 : 58) : 1) : 44) : 84);
        }
        // Interning makes repeated decodes of equal text return one shared String instance.
        return new String(buf).intern();
    }
}
