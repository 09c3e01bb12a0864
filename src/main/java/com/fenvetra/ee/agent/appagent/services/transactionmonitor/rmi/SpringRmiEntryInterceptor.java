/*
 * Entry-point interceptor that reads a correlation id from the first argument of an intercepted
 * call and then defers to AbstractEntryPointInterceptor. The id comes from calling a
 * one-String-argument method, named by lookupStrings[5], with HeaderBuilder.HEADER_NAME.
 * onMethodBegin stores the result, possibly null, in CorrelationContext before calling
 * super.onMethodBegin, and shouldIntercept reports true only when that context holds an id.
 * onRequestData adds nothing. When AgentFlags.active was true at entry,
 * AFastMethodInterceptor.toggleFlag is flipped after the base call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SpringRmiEntryInterceptor extends AbstractEntryPointInterceptor
{
    private static final int interceptorId;
    private static final Logger log;
    /**
     * Parameter types for the reflective lookup: a single String, matching the single HEADER_NAME
     * argument.
     */
    private static final Class[] stringParamTypes;
    private static final String name;
    private static final String description;
    private static final String[] lookupStrings;
    
    static {
        description = decode("");
        name = decode("");
        lookupStrings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
        interceptorId = FastInterceptorClassRegistry.Id.SpringRMIEntryPointInterceptor.ordinal();
        // The logger is named after name, so name must already be assigned, as the order in this
        // block ensures.
        log = Logger.getLogger(name);
        stringParamTypes = new Class[] { String.class };
    }
    
    @Override
    public int getInterceptorId() {
        return SpringRmiEntryInterceptor.interceptorId;
    }
    
    @Override
    public Object onMethodBegin(final Object invoker, final String className, final String methodName, final Object[] params, final int interceptorKey) {
        // The flag is read before any work, so the flip below depends on its value at entry.
        final boolean executedIn7x = AgentFlags.active;
        // The extracted id is set even when it is null, so a call without an id passes null to
        // setCorrelationId.
        CorrelationContext.getInstance().setCorrelationId(this.extractCorrelationId(params));
        // The base class's state object is returned to the caller unchanged.
        final Object state = super.onMethodBegin(invoker, className, methodName, params, interceptorKey);
        if (executedIn7x) {
            AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;
        }
        return state;
    }
    
    @Override
    public String getName() {
        return SpringRmiEntryInterceptor.name;
    }
    
    @Override
    public String getDescription() {
        return SpringRmiEntryInterceptor.description;
    }
    
    @Override
    protected boolean shouldIntercept(final Object invoker, final String className, final String methodName, final Object[] params) {
        // Decided only by the correlation context: with no id from extractCorrelationId or any
        // earlier setter, this returns false.
        return CorrelationContext.getInstance().getCorrelationId() != null;
    }
    
    @Override
    protected void onRequestData(final InterceptionContext ctx, final String methodName, final TransactionContext3 transactionContext) {
    }
    
    private String extractCorrelationId(final Object[] params) {
        if (SpringRmiEntryInterceptor.log.isTraceEnabled()) {
            SpringRmiEntryInterceptor.log.trace(SpringRmiEntryInterceptor.lookupStrings[2]);
        }
        String correlationId = null;
        // A null or empty params array, or a null first argument, skips the reflective call and
        // yields null.
        if (params != null && params.length > 0) {
            final Object remoteInvocation = params[0];
            if (remoteInvocation != null) {
                try {
                    // Only ReflectionException2 is caught here, so a non-String result throws
                    // ClassCastException to the caller.
                    correlationId = (String)ReflectionHelper.invokeMethodChecked(remoteInvocation, SpringRmiEntryInterceptor.lookupStrings[5], SpringRmiEntryInterceptor.stringParamTypes, HeaderBuilder.HEADER_NAME);
                    if (SpringRmiEntryInterceptor.log.isDebugEnabled()) {
                        // The early return happens only when debug is on, an id was found and
                        // AgentFlags.active is false. Every other case falls through to the final
                        // return, which gives back the same correlationId.
                        if (correlationId != null) {
                            SpringRmiEntryInterceptor.log.debug(SpringRmiEntryInterceptor.lookupStrings[0] + correlationId + SpringRmiEntryInterceptor.lookupStrings[4]);
                            if (!AgentFlags.active) {
                                return correlationId;
                            }
                        }
                        SpringRmiEntryInterceptor.log.debug(SpringRmiEntryInterceptor.lookupStrings[1]);
                    }
                }
                catch (ReflectionException2 ex) {
                    // Failures marked as logging-suppressed are dropped silently. In both cases
                    // correlationId stays null, because the assignment never completed.
                    if (!ex.isLoggingSuppressed()) {
                        SpringRmiEntryInterceptor.log.warn(SpringRmiEntryInterceptor.lookupStrings[3], ex);
                    }
                }
            }
        }
        return correlationId;
    }
    
    // Decodes an obfuscated string constant.
    private static String decode(final String s) {
        final char[] buf = s.toCharArray();
        for (int i = 0; i < buf.length; ++i) {
            // Each character is XORed with a key chosen by its index modulo 5. Unlike the JBoss
            // interceptors, there is no separate single-character step.
            buf[i] ^= (char)((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 51 : 38) : 53) : 93) : 51);
        }
        // Interning returns one shared instance for equal decoded text.
        return new String(buf).intern();
    }
}
