/*
 * Reads values from an object through no-argument reflective calls whose method names sit in
 * strings, and makes one reflective two-argument setter call. Each reader logs a
 * ReflectionException2 with the object and returns a fallback of false, null or 0, so callers
 * cannot tell a failed call from a real false, null or 0. The logger and all method names come
 * from the static block, which runs before any method can be called.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveFieldReader {

    private static final Logger logger;
    private static final String[] strings;

    static {
        strings = new String[] {
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars(""))
        };

        logger = Logger.getLogger(decodeString(toXorChars("")));
    }

    public static boolean readEnabled(Object store) {
        // The result is cast to Boolean and unboxed, so a null return throws NullPointerException
        // and a non-Boolean return throws ClassCastException; neither is caught here. readActive
        // and readCount behave the same way.
        try { return (Boolean) ReflectionHelper.invokeNoArg(store, strings[7]); }
        catch (ReflectionException2 e) { logger.error(strings[6] + store, e); return false; }
    }

    /**
     * The values are boxed into an Object array but matched against primitive boolean and long
     * parameter types. The counter is read before the call and written back one higher only when
     * toggleFlag is set, whether or not the call failed.
     */
    public static void callBoolLongSetter(Object context, boolean enabled, long time) {
        int counter = EumFilterInstaller.counter;
        try { ReflectionHelper.invokeMethodOfQuiet(context.getClass(), context, strings[1], new Class[] {
                boolean.class, long.class
        }, new Object[] {
                enabled, time
        }); }
        catch (ReflectionException2 e) { logger.error(strings[0] + context, e); }
        if (AFastMethodInterceptor.toggleFlag) {
            counter++;
            EumFilterInstaller.counter = counter;
        }
    }

    /**
     * Returns null both when the call fails and when the method itself returns null.
     */
    public static String readString(Object store) {
        try { return (String) ReflectionHelper.invokeNoArg(store, strings[2]); }
        catch (ReflectionException2 e) { logger.error(strings[3] + store, e); return null; }
    }

    public static boolean readActive(Object store) {
        try { return (Boolean) ReflectionHelper.invokeNoArg(store, strings[9]); }
        catch (ReflectionException2 e) { logger.error(strings[8] + store, e); return false; }
    }

    public static int readCount(Object store) {
        try { return (Integer) ReflectionHelper.invokeNoArg(store, strings[5]); }
        catch (ReflectionException2 e) { logger.error(strings[4] + store, e); return 0; }
    }

    // First step of decoding an obfuscated string literal.
    private static char[] toXorChars(String string) {
        char[] xorChars = string.toCharArray();
        if(xorChars.length == 1)
        {
            // Only a one-character input gets this extra XOR before the positional pass.
            xorChars[0] ^= 89;
        }
        return xorChars;
    }

    // Second step: XORs the characters with a repeating five-value key.
    private static String decodeString(char[] s) {
        for (int i = 0, len = s.length; i < len; i++)
        {
            char c = s[i];
            switch(i % 5)
            {
                case 0: c ^= 105; break;
                case 1: c ^= 83; break;
                case 2: c ^= 107; break;
                case 3: c ^= 67; break;
                default: c ^= 89;
            }
            s[i] = c;
        }
        return new String(s).intern();
    }
}
