/*
 * Calls a named method that takes one String on a plugin object by reflection, passing the value
 * unchanged, and logs any failure that the ReflectionException does not mark as ignorable. The
 * parameter types come from PluginInvokerSupport.stringParamTypes, and the log message puts
 * strings[1] before the method name and strings[0] before the plugin's class name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;

/**
 * Implementation for methods that accept a single string argument
 *
 */
class StringArgInvoker implements ReflectiveInvoker2{

    /**
     * Both fragments are decoded and interned once, at class initialization.
     */
    private static final String[] strings = new String[]{decodeString(""), decodeString("")};

    @Override
    public void invoke(Object bareJsPlugin, String methodName, String value) {
        try {
            ReflectionHelper.invokeMethod(bareJsPlugin, methodName,
                    PluginInvokerSupport.stringParamTypes,
                    new String[]{value});

        } catch (ReflectionException e) {
            // A non-ignorable failure is logged together with its exception; no failure is
            // rethrown, so invoke always returns normally after a reflection error.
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
            // The key cycles every five characters; for example, index 6 gives 6 % 5 = 1, which
            // selects key 89.
            switch (i % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 36;
                    break;
            }
            chars[i] ^= key;
        }
        // intern() returns the canonical instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }
}
