/*
 * Calls a named method on a plugin object by reflection, passing a String and the same text as a
 * byte array, and logs any failure that the ReflectionException does not mark as ignorable. The
 * parameter types come from PluginInvokerSupport.stringBytesParamTypes. The two decoded fragments
 * in strings frame the method name and the plugin's class name in the log message.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;

/**
 * Implementation for methods that accept 2 arguments - a string + byte[]
 * The implementation passes the value itself together with its bytes
 *
 */
class ByteArrayArgInvoker implements ReflectiveInvoker2{

    /**
     * Both fragments are decoded and interned once, at class initialization, so each invoke reuses
     * them.
     */
    private static final String[] strings = new String[]{decodeString(""), decodeString("")};

    @Override
    public void invoke(Object bareJsPlugin, String methodName, String headers) {

        // Call the (headers, bytes)  interface
        try {
            // getBytes() uses the platform default charset, so the bytes for non-ASCII headers
            // depend on the JVM's settings.
            ReflectionHelper.invokeMethod(bareJsPlugin, methodName,
                    PluginInvokerSupport.stringBytesParamTypes,
                    new Object[]{headers, headers.getBytes()});

        } catch (ReflectionException e) {
            // Ignorable failures are dropped silently, and nothing is rethrown in either case, so
            // the caller never sees a failed call.
            if (!e.isIgnorable()) {
                PluginInvokerSupport.getLogger().error(strings[0] + methodName +
                    strings[1] + bareJsPlugin.getClass().getName(), e);
                }
            }
    }

    // XOR-decodes an obfuscated string with a five-character repeating key
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five positions; for example, index 7 gives 7 % 5 = 2, which
            // selects key 18.
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 47;
                    break;
            }
            // XOR with the same key undoes itself, so running this loop twice returns the original
            // characters.
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
