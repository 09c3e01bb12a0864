/*
 * Intercepts a service call before handing it to AgentCounters. onMethodBegin first applies the
 * current agent settings, then reads a correlation id by reflection from the second argument and
 * stores it in CorrelationContext before delegating to the superclass. createTransactionContext
 * and recordCallNames both assume the transaction context is a LazyClassInfo: one takes it from
 * the InterceptionContext, the other casts back to it. recordCallNames names snapshot calls from
 * the first captured parameter and keeps a shared cache from method name to a fallback name. Log
 * and label strings are produced at class load by a two-step XOR transform.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.LazyClassInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.CorrelationContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceInterceptor extends AgentCounters
{
    private static final int interceptorId = FastInterceptorClassRegistry.Id.WLSEJBInterceptor.ordinal();
    
    @Override
    protected TransactionContext3 createTransactionContext(final InterceptionContext context, final Object invokedObject, final String methodClass, final String className, final Object[] args, final int callerCallPointId) {
        // The InterceptionContext must already hold a LazyClassInfo keyed by its class, because
        // both the cast and the create call depend on it.
        final LazyClassInfo classInfo = (LazyClassInfo)context.get(LazyClassInfo.class);
        return classInfo.create(invokedObject, methodClass, className, args);
    }
    
    private static final Logger log = Logger.getLogger(xorDecrypt(toXorChars("")));
    public static boolean enabled = false;
    private static Map<String, String> cache;
    private static final String[] strings;
    
    static {
        // The concurrent map lets recordCallNames read and fill the cache without external
        // locking. Its initial capacity is 128.
        cache = new ConcurrentHashMap<String, String>(128);
    }
    
    @Override
    public int getInterceptorId() {
        return interceptorId;
    }
    
    @Override
    public Object onMethodBegin(final Object handlerClass, final String className, final String methodName, final Object[] args, final int callerCallPointId) {
        // Current settings are applied on every call, before the superclass begins, so a settings
        // change takes effect on the next intercepted call.
        super.configure(TransactionMonitorService.getInstance().getAgentSettings().getCurrent());
        // The descriptor is the second argument. This index lies outside the try, so an argument
        // array shorter than two fails here instead of being logged.
        Object invocationDescriptor = args[1];
        Object correlationId;
        try {
            // Invokes the method named by strings[0] with a single int parameter, passing 31. A
            // non-null result's toString becomes the correlation id.
            correlationId = ReflectionHelper.invokeMethodChecked(invocationDescriptor, strings[0], ReflectionConstants.INT_PARAM_TYPES, new Object[]{31});
            if (correlationId != null) {
                CorrelationContext.getInstance().setCorrelationId(correlationId.toString());                
                if (log.isDebugEnabled()) {
                    log.debug(strings[2] + correlationId);
                }
            }
        } catch (ReflectionException2 e) {
            // Reflection failures are logged only when not flagged as suppressed. Either way the
            // superclass call below still runs, so a missing correlation id never stops the
            // interception.
            if (!e.isSuppressed()) {
                log.error(strings[1] + MethodExecutionEnvironment.toString(handlerClass, className, methodName, args), e);
            }
        }
        return super.onMethodBegin(handlerClass, className, methodName, args, callerCallPointId);
    }
    
    private static final String[] primaryMethods = {xorDecrypt(toXorChars("")), xorDecrypt(toXorChars(""))};
    private static final String[] fallbackMethods = {xorDecrypt(toXorChars("")), xorDecrypt(toXorChars(""))};
    @Override
    protected void recordCallNames(final InterceptionContext ic, final String className, final TransactionContext3 transactionContext) {
        final LazyClassInfo lci = (LazyClassInfo)transactionContext;
        final MethodExecutionEnvironment mee = lci.getEnvironment();
        final Object[] parameters = mee.getParamValues();
        // With a null first parameter, no call names are recorded for this execution.
        if (parameters[0] == null) {
            return;
        }
        final Object contextMethod = parameters[0];
        try {
            // ConcurrentHashMap rejects null keys and values. A null method name or fallback name
            // therefore throws NullPointerException, which the catch below logs.
            String methodName = (String) ReflectionHelper.getFirstValue(contextMethod, ServiceInterceptor.primaryMethods);
            String className2 = ServiceInterceptor.cache.get(methodName);
            // On a miss, the fallback name is read reflectively and stored. Later calls with the
            // same method name skip this second lookup.
            if (className2 == null) {
                className2 = (String) ReflectionHelper.getFirstValue(contextMethod, ServiceInterceptor.fallbackMethods);
                ServiceInterceptor.cache.put(methodName, className2);
            }
            final SnapshotContext ssc = TransactionMonitorService.getInstance().getSnapshotContext();
            // Two names are registered, each prefixed with strings[6]: the method name labelled
            // with the cached fallback name, and the intercepted class name labelled with itself.
            ssc.registerCallName(methodName, CallType.EJB, strings[6] + className2);
            ssc.registerCallName(className, CallType.EJB, strings[6] + className);
        }
        catch (Exception e) {
            // Any exception, including a ClassCastException from a non-String reflected value, is
            // logged with the execution environment so that name recording never propagates a
            // failure.
            ServiceInterceptor.log.error(strings[5] + mee.toString(), e);
        }
    }

    @Override
    public String getName()
    {
        return strings[4];
    }
    
    @Override
    public String getDescription()
    {
        return strings[3];
    }
    
    static
    {
        strings = new String[] { xorDecrypt(toXorChars("")), xorDecrypt(toXorChars("")), xorDecrypt(toXorChars("")), xorDecrypt(toXorChars("")), xorDecrypt(toXorChars("")), xorDecrypt(toXorChars("")), xorDecrypt(toXorChars("")) };
    }
    
    // First step of restoring an obfuscated string
    private static char[] toXorChars(final String s1) {
        final char[] charArray = s1.toCharArray();
        if (charArray.length == 1) {
            final char[] array = charArray;
            final int n = 0;
            array[n] ^= 'r';
        }
        return charArray;
    }
    
    // Second step: XOR with the rotating key
    private static String xorDecrypt(final char[] array) {
        char[] array2;
        final int length = (array2 = array).length;
        int i = 0;
        while (i < length) {
            final char[] array3 = array2;
            final int n = i;
            array3[n] ^= "{j_Pr".charAt(i % 5);
            ++i;
        }
        return new String(array).intern();
    }
}
