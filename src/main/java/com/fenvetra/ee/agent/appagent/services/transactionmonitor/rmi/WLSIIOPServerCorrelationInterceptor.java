/*
 * Extracts an incoming correlation key after the instrumented method has run, not before.
 * onMethodBegin does nothing, and shouldCallOnMethodEnd enables the end hook, where all the work
 * happens. There, the first parameter is walked by reflection: a field on the request message, a
 * no-argument method on that value, a one-int lookup using the shared args array, and finally a
 * byte-array field. The decoded string is stored in CorrelationContext. Exceptions are logged and
 * swallowed, and afterwards the static depth counter is advanced whenever
 * AFastMethodInterceptor.controlFlag is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WLSIIOPServerCorrelationInterceptor extends AbstractBciInterceptor {

    private static final int interceptorId = FastInterceptorClassRegistry.Id.WLSIIOPServerCorrelationInterceptor.ordinal();
    private static Logger logger = Logger.getLogger(xorToString(toCharArrayXor("")));

    private static final String name = xorToString(toCharArrayXor(""));
    private static final String description = xorToString(toCharArrayXor(""));
    /**
     * A single array holding the int argument for the lookup. It is reused on every call, so its
     * contents must stay unchanged.
     */
    private static final Object[] args = new Object[] { 777 };
    /**
     * Static and mutable, shared by every instance and thread, with no synchronization.
     */
    public static int depth = 0;

    private static final String strings[] = { xorToString(toCharArrayXor("")), xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")), xorToString(toCharArrayXor("")), xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")), xorToString(toCharArrayXor("")), xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")), xorToString(toCharArrayXor("")), xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")), xorToString(toCharArrayXor("")) };
            
    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Turn on passing parameters to onMethodBegin.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Required, because the key is only read in onMethodEnd.
        return true;
    }

    @Override
    public Object onMethodBegin(Object instrumentedObject,
            String className, String methodName,
            Object[] bciParameters, int methodHashCode) {
    	// Nothing is done on entry.
    	return null;
    }

    @Override
    public void onMethodEnd(Object returnValue, Object instrumentedObject,
            String className, String methodName,
            Object[] bciParameters, Throwable throwable, Object context,
            int methodHashCode)
    {
        // Copies depth before the reflective work, and the increment at the end builds on this
        // copy. For example, with depth at 3 and controlFlag set, depth becomes 4 even if another
        // thread changed it in between.
        int depthSave = depth;
        try {
            // Both log levels are sampled once per call.
            boolean isDebug = logger.isDebugEnabled();
            boolean isTrace = logger.isTraceEnabled();
            Object requestMessage = bciParameters[0];
            if (isTrace) logger.debug(strings[11] + requestMessage + strings[8] + requestMessage.getClass().getName());
            Object clientRequest = ReflectionHelper.getFieldValue(requestMessage, strings[10]);
            if (isTrace) logger.debug(strings[7] + clientRequest);
            Object serviceContext = ReflectionHelper.invokeNoArgMethod(clientRequest, strings[12]);
            if (isTrace) logger.debug(strings[2] + serviceContext);
            // serviceContext is reused here: after this call it holds the looked-up service
            // context, not the object returned by the previous call.
            serviceContext = ReflectionHelper.invokeMethodChecked(
                    serviceContext, strings[6],
                    ReflectUtil.INT_PARAM_TYPES, args);
            if (isTrace) logger.debug(strings[1] + serviceContext);

            if (serviceContext != null) {
                byte data[] = (byte[]) (byte[]) ReflectionHelper.getFieldValue(serviceContext,
                        strings[5]);
                // Decoded with the platform default charset.
                String correlationKey = new String(data);
                if (isDebug) logger.debug(strings[9] + correlationKey);
                if (correlationKey != null) {
                    if (isDebug) {
                        logger.debug(strings[3] + correlationKey
                                + "");
                    }
                    CorrelationContext context2 = CorrelationContext.getInstance();
                    context2.setCorrelationKey(correlationKey);
                }
                // Logs the same message as the null branch, but only when an earlier call has
                // already advanced depth.
                if (depthSave != 0) {
                    if (isDebug) logger.debug(strings[4]);
                }

            } else {
                if (isDebug) logger.debug(strings[4]);
            }
        } catch (Exception t) {
            // Only Exception is caught, so an Error from the reflective calls propagates out of
            // onMethodEnd and skips the depth update.
            logger.warn(
                    strings[0]
                            + MethodExecutionEnvironment.toString(instrumentedObject, className,
                                    methodName, bciParameters), t);
        }
        // This sits outside the try, so the increment happens whether or not the key was
        // extracted.
        if (AFastMethodInterceptor.controlFlag) {
            depth = ++depthSave;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    // Decodes the obfuscated string constants.
    private static char[] toCharArrayXor(String s) {
        // Only a single-character input is XORed with one fixed key. Any other string passes
        // through unchanged as a char array.
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x1c;
        }
        return c;
    }

    private static String xorToString(char[] c) {
        // XORs each character in place with a key picked by index modulo 5, then interns the
        // result.
        for (int i = 0; i < c.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 28;
                    break;
            }
            c[i] ^= key;
        }
        return new String(c).intern();
    }
}
