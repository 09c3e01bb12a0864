/*
 * Attaches a logger named loggerName to a logging engine object through reflection. A helper class
 * is created by name through the engine's own class loader and configured by two one-argument
 * calls, the second passing loggerName. The helper is then handed, with a fixed string, to a
 * method on the engine. All class and method names are resolved once in static init. Reflection
 * failures propagate to the caller as ReflectionException2 or ClassNotFoundException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class LoggerInjector {
    private static final String helperFirstMethodName;
    private static final String expectedEngineClassName;
    private static final String engineMethodName;
    private static final String helperSecondMethodName;
    private static final String helperClassName;
    private static final Object[] firstArgs;
    private static final String[] decodedStrings;

    /**
     * Returns early with a debug message when the engine is null or the helper cannot be created.
     */
    public static void attachLogger(Logger logger, String loggerName, Object loggingEngine) throws ReflectionException2, ClassNotFoundException {
        if (loggingEngine == null) {
            logger.debug((Object)decodedStrings[2]);
            return;
        }
        // An engine of another class is only logged; the attach still goes ahead.
        if (!expectedEngineClassName.equals(loggingEngine.getClass().getName()) && logger.isDebugEnabled()) {
            logger.debug((Object)(decodedStrings[0] + loggingEngine.getClass().getName()));
        }
        // Loading through the engine's class loader makes the helper's class the one that loader
        // sees, which matters because the engine method is looked up with that class as a
        // parameter type.
        Object helperInstance = ReflectionHelper.instantiateByName(helperClassName, loggingEngine.getClass().getClassLoader());
        if (helperInstance == null) {
            logger.debug((Object)decodedStrings[1]);
            return;
        }
        // The helper is configured fully before it is passed to the engine.
        ReflectionHelper.invokeMethodChecked(helperInstance, helperFirstMethodName, ReflectUtil.ONE_ARG_TYPES, firstArgs);
        ReflectionHelper.invokeMethodChecked(helperInstance, helperSecondMethodName, ReflectUtil.ONE_ARG_TYPES, new Object[]{loggerName});
        // The lookup uses String and the helper's runtime class as parameter types.
        ReflectionHelper.invokeMethodChecked(loggingEngine, engineMethodName, new Class[]{String.class, helperInstance.getClass()}, new Object[]{decodedStrings[3], helperInstance});
    }

    private static char[] toXorChars(String string) {
        char[] cArray = string.toCharArray();
        if (cArray.length == 1) {
            cArray[0] = (char)(cArray[0] ^ 5);
        }
        return cArray;
    }

    private static String xorDecode(char[] cArray) {
        int n2 = cArray.length;
        int n3 = 0;
        while (n2 > n3) {
            int n4;
            switch (n3 % 5) {
                case 0: {
                    n4 = 6;
                    break;
                }
                case 1: {
                    n4 = 115;
                    break;
                }
                case 2: {
                    n4 = 36;
                    break;
                }
                case 3: {
                    n4 = 80;
                    break;
                }
                default: {
                    n4 = 5;
                }
            }
            cArray[n3] = (char)(cArray[n3] ^ n4);
            ++n3;
        }
        return new String(cArray).intern();
    }

    static {
        String[] objectArray = new String[4];
        objectArray[2] = LoggerInjector.xorDecode(LoggerInjector.toXorChars(""));
        objectArray[0] = LoggerInjector.xorDecode(LoggerInjector.toXorChars(""));
        objectArray[1] = LoggerInjector.xorDecode(LoggerInjector.toXorChars(""));
        objectArray[3] = LoggerInjector.xorDecode(LoggerInjector.toXorChars(""));
        decodedStrings = objectArray;
        helperFirstMethodName = LoggerInjector.xorDecode(LoggerInjector.toXorChars(""));
        expectedEngineClassName = LoggerInjector.xorDecode(LoggerInjector.toXorChars(""));
        engineMethodName = LoggerInjector.xorDecode(LoggerInjector.toXorChars(""));
        helperSecondMethodName = LoggerInjector.xorDecode(LoggerInjector.toXorChars(""));
        helperClassName = LoggerInjector.xorDecode(LoggerInjector.toXorChars(""));
        // One argument array is built here and reused by every attachLogger call.
        firstArgs = new Object[]{LoggerInjector.xorDecode(LoggerInjector.toXorChars(""))};
    }
}
