/*
 * Static helpers that call methods on an object through reflection, with the method names held in
 * constants decoded once at class load. readBoolean calls a no-arg method named by strings[0], and
 * invokeMethod calls a two-argument method named by strings[1]; both let ReflectionException2
 * reach the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpStrings;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;

public class ReflectiveAccessor
{
    private static final String[] strings;
    
    static {
        strings = new String[] { decode(""), decode("") };
    }
    
    public static boolean readBoolean(final Object o) throws ReflectionException2 {
        // The unboxing cast throws NullPointerException on a null result and ClassCastException on
        // a non-Boolean result.
        return (boolean)ReflectionHelper.invokeNoArgMethod(o, ReflectiveAccessor.strings[0]);
    }
    
    public static void invokeMethod(final String val, final Object o, final HttpStrings s) throws ReflectionException2 {
        // The method is looked up on the runtime class of o, and its parameter types must match
        // ReflectUtil.TWO_ARG_TYPES; val is passed first and the converted HttpStrings value
        // second.
        ReflectionHelper.invokeMethodOf(o.getClass(), o, ReflectiveAccessor.strings[1], ReflectUtil.TWO_ARG_TYPES, new Object[] { val, s.asString() });
    }
    
    // Decodes an obfuscated string constant
    private static String decode(final String arg) {
        // Same five-step XOR cycle as the other helpers but with its own values and no extra step
        // for one-character input.
        final char[] array = arg.toCharArray();
        for (int index = 0; index < array.length; ++index) {
            switch (index % 5) {
                case 0: {
                    array[index] ^= (char)29;
                    continue;
                }
                case 1: {
                    array[index] ^= (char)108;
                    continue;
                }
                case 2: {
                    array[index] ^= (char)61;
                    continue;
                }
                case 3: {
                    array[index] ^= (char)94;
                    continue;
                }
                default: {
                    array[index] ^= (char)39;
                    continue;
                }
            }
        }
        return new String(array).intern();
    }
}
