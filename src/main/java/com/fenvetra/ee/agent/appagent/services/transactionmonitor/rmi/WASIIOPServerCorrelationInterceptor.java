/*
 * Reads an incoming correlation key on the server side of an IIOP call, as the instrumented method
 * begins. onMethodBegin takes the first instrumented parameter as the request message and invokes
 * a no-argument method on it. On the result it calls a one-int lookup with the value 777 to get a
 * service context, then reads a byte-array field from that context. If the decoded string is not
 * empty, it is stored in the CorrelationContext returned by getInstance. Any Throwable on this
 * path is logged as a warning with a description of the call and then swallowed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WASIIOPServerCorrelationInterceptor extends AbstractBciInterceptor {
    private static final int interceptorId = FastInterceptorClassRegistry.Id.WASIIOPServerCorrelationInterceptor.ordinal();
    
    private static Logger logger = Logger.getLogger(xorToString(toCharArrayXor("")));
    /**
     * Read once when the instance is built, so a later change to the logger level does not change
     * this instance's debug output.
     */
    private boolean debugEnabled = logger.isDebugEnabled();
    private static final String name = xorToString(toCharArrayXor(""));
    private static final String description = xorToString(toCharArrayXor(""));

    private static final String strings[] = { xorToString(toCharArrayXor("")), xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")), xorToString(toCharArrayXor("")), xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")), xorToString(toCharArrayXor("")) };
    /**
     * Signature of the lookup invoked in onMethodBegin: a single int parameter.
     */
    private static final Class<?> paramTypes[] = { int.class };

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Turn on passing parameters to onMethodBegin.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // onMethodBegin depends on bciParameters[0] being the request message, so parameters must
        // be passed.
        return true;
    }

    @Override
    public Object onMethodBegin(Object instrumentedObject, String className, String methodName,
            Object[] bciParameters, int methodHashCode) {
        // The static flag is sampled once on entry, so the decision further down uses this value
        // even if the flag changes during the call.
        boolean flowFlag = RmiState.flowFlag;

        Object requestMessage = bciParameters[0];

        try {
            // The result of the no-argument call becomes the receiver of the checked int lookup. A
            // null service context skips key extraction entirely and goes straight to the closing
            // debug message.
            Object serviceContext = ReflectionHelper.invokeMethodChecked(
                    ReflectionHelper.invokeNoArgMethod(requestMessage, strings[3]), strings[2],
                    paramTypes, new Object[] { 777 });

            if (serviceContext != null) {
                byte data[] = (byte[]) (byte[]) ReflectionHelper.getFieldValue(serviceContext,
                        strings[1]);

                // Decoded with the platform default charset. If the field were null, the
                // constructor would throw, and the catch below would log it.
                String correlationKey = new String(data);

                // An empty key leaves CorrelationContext untouched.
                if (StringUtils.isNotEmpty(correlationKey)) {
                    if (debugEnabled) {
                        logger.debug(strings[5] + correlationKey
                                + "");
                    }

                    CorrelationContext context = CorrelationContext.getInstance();
                    context.setCorrelationKey(correlationKey);
                }
                // When the sampled flag is false, the method returns here and skips both the
                // toggle and the closing debug message.
                if (!flowFlag) {
                    return null;
                }
                AFastMethodInterceptor.controlFlag = !AFastMethodInterceptor.controlFlag;
            }
            if (debugEnabled) {
                logger.debug(strings[4]);
            }
        } catch (Throwable t) {
            // Because the catch takes Throwable, errors as well as exceptions from the reflective
            // lookups are logged here instead of escaping into the instrumented method.
            logger.warn(
                    strings[6]
                            + MethodExecutionEnvironment.toString(instrumentedObject, className,
                                    methodName, bciParameters), t);
        }
        // Every path returns null.
        return null;
    }

    @Override
    public void onMethodEnd(Object returnValue, Object instrumentedObject,
            String className, String methodName,
            Object[] bciParameters, Throwable throwable, Object context,
            int methodHashCode)
    {
    	throw new IllegalStateException(strings[0]);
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
        // Only a single-character input is changed, XORed with one fixed key. Any other string is
        // returned as a plain char array for xorToString.
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x5b;
        }
        return c;
    }

    private static String xorToString(char[] c) {
        // Each character is XORed in place with a key chosen by index modulo 5, and the result is
        // interned.
        for (int i = 0; i < c.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 91;
                    break;
            }
            c[i] ^= key;
        }
        return new String(c).intern();
    }
}
