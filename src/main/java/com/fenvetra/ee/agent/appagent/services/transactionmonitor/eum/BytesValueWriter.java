/*
 * Writes a string into a target object by reflectively calling a named method that takes one byte
 * array, passing the value's bytes in the platform default charset. A reflection failure marked
 * ignorable is dropped, and any other failure is logged through EumMethodRule's logger with the
 * method name and the target's class name. The static block fills the two message fragments used
 * in that log line before any call can run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;

class BytesValueWriter implements ReflectiveInvoker2 {
    private static final String[] strings;

    public void invoke(Object context, String method, String value) {
        try {
            ReflectionHelper.invokeMethod(context, method, EumMethodRule.bytesParamTypes,
                    new Object[] { value.getBytes() });
        } catch (ReflectionException2 e) {
            // Only failures that are not ignorable reach the log, and the exception is never
            // rethrown, so the caller cannot tell whether the write happened.
            if (!e.isIgnorable())
            EumMethodRule.getLogger().error(strings[0] + method + strings[1] + context.getClass().getName(), e);
        }
    }

    static {
        strings = new String[2];
        // Decodes each obfuscated literal with a repeating five-value XOR key.
        for (int n = 0; n < strings.length; n++) {
            char[] chars = "".toCharArray();
            for (int i = 0, len = chars.length; i < len; i++)
            {
                char c = chars[i];
                // The key depends only on the position mod 5, so characters 0, 5, 10 and so on all
                // use the first key value.
                switch(i % 5)
                {
                    case 0: c ^= 92; break;
                    case 1: c ^= 115; break;
                    case 2: c ^= 19; break;
                    case 3: c ^= 125; break;
                    default: c ^= 10;
                }
                chars[i] = c;
            }
            strings[n] = new String(chars).intern();
        }
    }
}
