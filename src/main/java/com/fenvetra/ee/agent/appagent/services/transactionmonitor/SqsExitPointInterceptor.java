/*
 * Reports calls on an SQS client as custom exit calls through AbstractCustomExitCall.
 * buildArgument takes the first intercepted parameter as the target. recordValue then hands that
 * target to LoggerInjector with this class's logger and the class name. The remaining overrides
 * return fixed identity values: logger, registry ordinal, name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Exit point interceptor for the Amazon SQS client
 */
public class SqsExitPointInterceptor extends AbstractCustomExitCall {
    private static final Logger logger = Logger.getLogger(decodeString(decodeCharArray("")));
    private static final String interceptorName = decodeString(decodeCharArray(""));
    private static final String interceptorDescription = decodeString(decodeCharArray(""));
    /**
     * Id is the ordinal of the SQSExitPointInterceptor entry in the registry enum.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SQSExitPointInterceptor.ordinal();

    @Override
    protected Object buildArgument(Object[] params) {
        // the target is the first argument
        Object target = params[0];
        return target;
    }

    @Override
    protected void recordValue(Object target, String className) throws ClassNotFoundException, ReflectionException2 {
        // Any ClassNotFoundException or ReflectionException2 from the injection propagates to the
        // caller.
        LoggerInjector.attachLogger(logger, className, target);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    /**
     * Only a one-char input is XORed (with 76); other lengths pass through unchanged.
     */
    private static char[] decodeCharArray(String xorix) {
        char[] data = xorix.toCharArray();
        if (data.length == 1) {
            data[0] ^= 76;
        }
        return data;
    }

    private static String decodeString(char[] encryptedString) {
        // Each char is XORed in place with 109, 7, 83 or 18 for index mod 5 of 0 to 3, and with
        // 'L' for 4, then interned.
        for (int i = 0, l = encryptedString.length, x = 0; i < l; i++) {
            x = 'L';
            switch (i % 5) {
            case 0:
                x = 109;
                break;
            case 1:
                x = 7;
                break;
            case 2:
                x = 83;
                break;
            case 3:
                x = 18;
                break;
            }
            encryptedString[i] ^= x;
        }
        return new String(encryptedString).intern();
    }
}
