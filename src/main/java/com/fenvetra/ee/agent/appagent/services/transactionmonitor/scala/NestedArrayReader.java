/*
 * Makes two reflective calls in a row on a request object: a method on the request, then a method
 * on its result. The final value is converted into an array whose element type is given by the
 * caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class NestedArrayReader {

    private static final String[] STRINGS;

    static {
        String[] strings = new String[2];
        strings[0] = decode("");
        strings[1] = decode("");
        STRINGS = strings;
    }

    public static <T> T[] readNestedArray(Logger logger, Object request, Class<T> outputArgumentType) {
        int counter = ObjectArrayConverter.flowCounter;

        Object requestHeaders = ReflectionHelper.invokeOrLog(logger, request, STRINGS[0]);
        // The second call is made on the first call's result, so its outcome depends on what
        // invokeOrLog returned for the request.
        Object headers = ReflectionHelper.invokeOrLog(logger, requestHeaders, STRINGS[1]);

        Object[] values = ObjectArrayConverter.convert(logger, headers, outputArgumentType);
        if (counter != 0) {
            AFastMethodInterceptor.toggleState = !AFastMethodInterceptor.toggleState;
        }
        // The cast is unchecked and holds only if ObjectArrayConverter built the array with
        // outputArgumentType as its component type.
        return (T[]) values;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        // The key is picked by index modulo 5, and the XORed characters are returned as an
        // interned string.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
