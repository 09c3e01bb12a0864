package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;

/**
 * Implementation for methods that accept a (byte[], String) argument pair.
 * The implementation passes the bytes of the value together with the value itself.
 *
 */
class BytesArgInvoker implements ReflectiveInvoker2{

    private static final String[] strings = new String[]{decodeString(""), decodeString("")};

    @Override
    public void invoke(Object bareJsPlugin, String methodName, String headers) {

        // Call the (bytes, headers)  interface
        try {
            ReflectionHelper.invokeMethod(bareJsPlugin, methodName,
                    PluginInvokerSupport.bytesStringParamTypes,
                    new Object[]{headers.getBytes(), headers});

        } catch (ReflectionException e) {
            if (!e.isIgnorable()) {
                PluginInvokerSupport.getLogger().error(strings[1] + methodName +
                strings[0] + bareJsPlugin.getClass().getName(), e);
            }
        }
    }

    // XOR-decodes an obfuscated string with a five-character repeating key
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
