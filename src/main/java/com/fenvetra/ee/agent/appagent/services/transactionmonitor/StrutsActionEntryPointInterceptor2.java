/*
 * An entry-point interceptor for Struts actions that builds request info from two public
 * no-argument methods on the invoked object, found by name through reflection. The Method objects
 * are cached per runtime class in two caches, so the lookup by name runs only on a cache miss, and
 * clearCaches empties both. When a transaction starts, the class is registered as a STRUTS_ACTION
 * entry point under a fixed decoded name. Names, messages, the logger and the caches are all set
 * up in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;

public class StrutsActionEntryPointInterceptor2 extends BaseTransactionInterceptor {

    private static final String entryName;

    private static final String[] strings;
    private static final int interceptorId;
    private static final Logger logger;
    private static Cache<Class, Method> nameMethodCache;
    private static Cache<Class, Method> pathMethodCache;

    @Override
    protected
    TransactionContext3 buildRequestInfo(final InterceptionContext ic, Object invokedObject, final String className, final String methodName, final Object[] args, final int callType) {
        try {
            // The key is the runtime class, so each subclass gets its own cache entry and its own
            // lookup.
            Method nameM = nameMethodCache.get(invokedObject.getClass());
            if (nameM == null) {
                // getMethod with no parameter types finds only a public no-argument method,
                // inherited ones included; a missing method throws NoSuchMethodException, which
                // the catch below handles.
                nameM = invokedObject.getClass().getMethod(strings[2]);
                nameMethodCache.put(invokedObject.getClass(), nameM);
            }
            Method pathM = pathMethodCache.get(invokedObject.getClass());
            if (pathM == null) {
                pathM = invokedObject.getClass().getMethod(strings[3]);
                pathMethodCache.put(invokedObject.getClass(), pathM);
            }
            // Both results are cast to String, so a method with another return type fails with
            // ClassCastException and also ends in the catch.
            return ((ResolvedClassInfo)ic.getInstance(ResolvedClassInfo.class)).configure((String)nameM.invoke(invokedObject), (String)pathM.invoke(invokedObject), invokedObject);
        } catch (Exception e) {
            logger.error(strings[4] + MethodExecutionEnvironment.toString(invokedObject, className, methodName, args), e);
            return null;
        }
        
    }
    
    
    @Override
    protected
    void onTransactionStarted(final InterceptionContext ic, final String className, final TransactionContext3 requestInfo) {
        // The declared className is registered, not the runtime class of the invoked object.
        TransactionMonitorService.getTransactionMonitor().getEntryPointRegistry().register(className, CallType.STRUTS_ACTION, entryName);
    }

    @Override
    public
    int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public
    TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.STRUTS_ACTION;
    }

    /**
     * After clearing, each class goes through the getMethod lookup again on its next call.
     */
    public static
    void clearCaches() {
        nameMethodCache.clear();
        pathMethodCache.clear();
    }

    @Override
    public String getName() {
        return strings[0];
    }

    @Override
    public String getDescription() {
        return strings[1];
    }
    
    static {
        // The locals go into slots out of declaration order: v becomes strings[2] (the first
        // method looked up), x becomes strings[3] (the second), and r and src become the name and
        // the description.
        final String x = "";
        final String name = "";
        final String[] ss = new String[5];
        final String r = "";
        final String src = "";
        final String v = "";
        entryName = decode(prepare(name));
        ss[0] = decode(prepare(r));
        ss[1] = decode(prepare(src));
        ss[2] = decode(prepare(v));
        ss[3] = decode(prepare(x));
        ss[4] = decode(prepare(""));
        strings = ss;
        // The id is the ordinal of an enum constant, so it follows that enum's declaration order.
        interceptorId = FastInterceptorClassRegistry.Id.StrutsActionProxyInterceptor.ordinal();
        logger = Logger.getLogger(decode(prepare("")));
        nameMethodCache = new Cache<Class, Method>(4);
        pathMethodCache = new Cache<Class, Method>(4);
    }
    
    // First pass of the literal decoding: single-character literals get an extra xor.
    private static char[] prepare(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char)(charArray[0] ^ 'y');
        }
        return charArray;
    }
    
    // Second pass: xor each character with a five-character rolling key.
    private static String decode(final char[] array) {
        for (int i = 0; i < array.length; i++) {
            char c4;
            switch (i % 5) {
                case 0: {
                    c4 = 'H';
                    break;
                }
                case 1: {
                    c4 = 'D';
                    break;
                }
                case 2: {
                    c4 = 'F';
                    break;
                }
                case 3: {
                    c4 = '*';
                    break;
                }
                default: {
                    c4 = 'y';
                    break;
                }
            }
            array[i] = (char)(array[i] ^ c4);
        }
        // The result is interned, so equal decoded strings share one instance.
        return new String(array).intern();
    }
}
