/*
 * Reads typed values from an object in two reflective steps. readNestedObject calls a
 * one-String-argument method on the given object with the qualifier. If the returned object's
 * class has one particular name, it is treated as absent. The typed readers then call a
 * no-argument accessor on the returned object and convert its String result: as is for strings,
 * and through StringUtils with a default for ints and booleans. ReflectionException2 from either
 * step propagates to the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ParamTypes;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.string.StringUtils;

public class ReflectiveFieldReader {

    public static String readStringField(Object method, String qualifier) throws ReflectionException2 {
        Object invokedObject = readNestedObject(method, qualifier);
        // An absent nested object yields null rather than an exception. A non-String accessor
        // result throws ClassCastException.
        return (invokedObject == null) ? null : (String) ReflectionHelper.invokeNoArg(invokedObject, strings[3]);
    }

    public static int readIntField(Object method, String qualifier, int defaultVal) throws ReflectionException2 {
        Object invokedObject = readNestedObject(method, qualifier);
        // StringUtils.getInt gets defaultVal as its fallback, and defaultVal is also returned when
        // the nested object is absent.
        return (invokedObject == null) ? defaultVal : StringUtils.getInt((String) ReflectionHelper.invokeNoArg(invokedObject, strings[2]), defaultVal);
    }

     public static boolean readBooleanField(Object method, String qualifier) throws ReflectionException2 {
        Object invokedObject = readNestedObject(method, qualifier);
        // This uses the same accessor as readIntField, strings[2], and false is both the absent
        // result and the parse fallback.
        return (invokedObject == null) ? false : StringUtils.getBoolean((String) ReflectionHelper.invokeNoArg(invokedObject, strings[2]), false);
    }

    // returns null when the looked-up object's class has the name held in strings[1]
    public static Object readNestedObject(Object method, String qualifier) throws ReflectionException2 {
        int state = FlowState.level;
        // The qualifier is the single String argument. A null result would throw
        // NullPointerException at the class-name check on the next line.
        Object invokedObject = ReflectionHelper.invokeMethodChecked(method, strings[0], ParamTypes.SINGLE_STRING, new Object[]{qualifier});
        if (strings[1].equals(invokedObject.getClass().getName())) {
            return null;
        }
        if (state != 0) {
            AFastMethodInterceptor.toggle = !AFastMethodInterceptor.toggle;
        }
        return invokedObject;
    }

    private final static String[] strings = new String[] {decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray())};

    private static String decodeString(final char[] chars) {
        final int lenValueToDecode = chars.length;
        char[] valueToDecode = chars;
        for (int index = 0; index < lenValueToDecode; index++) {
            final char c = valueToDecode[index];
            int key;
            switch (index % 5) {
                case 0: key = 77; break;
                case 1: key = 1; break;
                case 2: key = 120; break;
                case 3: key = 34; break;
                default: key = 45; break;
            }
            valueToDecode[index] = (char) (c ^ key);
        }
        return new String(valueToDecode).intern();
    }
}
