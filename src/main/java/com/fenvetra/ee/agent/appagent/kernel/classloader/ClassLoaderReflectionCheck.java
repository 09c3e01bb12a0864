/*
 * Asks the class loader that loaded this class whether a name is a system class or an agent class.
 * Each check calls a one-String method on that loader through
 * ReflectionHelper.invokeMethodChecked, with method names built in the static block. A reflection
 * failure is logged and reported as false.
 */
package com.fenvetra.ee.agent.appagent.kernel.classloader;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class ClassLoaderReflectionCheck {

    /**
     * The logger name comes from the same decode routine as the strings below; this initializer
     * runs first, in textual order.
     */
    private static Logger logger = Logger.getLogger(decode(toChars("")));

    private static final String[] decodedStrings;

    /**
     * Returns whatever the loader's decodedStrings[2] method answers; if the call fails with
     * ReflectionException2, the error is logged and false is returned.
     */
    public static boolean isSystemClass(String className)
    {
        boolean isBootstrapped = false;

        ClassLoader tmpClassLoader = ClassLoaderReflectionCheck.class.getClassLoader();
        try
        {
            isBootstrapped = (Boolean) ReflectionHelper.invokeMethodChecked(tmpClassLoader, decodedStrings[2], new Class<?>[]
                    { String.class }, new Object[]
                    { className });
        }
        catch (ReflectionException2 e)
        {
            logger.error(String.format(decodedStrings[0], e, className), e);
        }
        return isBootstrapped;

    }

    /**
     * Same pattern as isSystemClass, using the loader's decodedStrings[1] method instead.
     */
    public static boolean isAgentClass(String className)
    {
        boolean isAgentClass = false;

        ClassLoader tmpClassLoader = ClassLoaderReflectionCheck.class.getClassLoader();
        try
        {
            isAgentClass = (Boolean) ReflectionHelper.invokeMethodChecked(tmpClassLoader, decodedStrings[1], new Class<?>[]
                    { String.class }, new Object[]
                    { className });
        }
        catch (ReflectionException2 e)
        {
            logger.error(String.format(decodedStrings[0], e, className), e);
        }
        return isAgentClass;

    }

    static
    {
        String[] strings = new String[3];
        strings[0] = ClassLoaderReflectionCheck.decode(ClassLoaderReflectionCheck.toChars(""));
        strings[1] = ClassLoaderReflectionCheck.decode(ClassLoaderReflectionCheck.toChars(""));
        strings[2] = ClassLoaderReflectionCheck.decode(ClassLoaderReflectionCheck.toChars(""));
        decodedStrings = strings;
    }

    /**
     * Only one-character strings get the extra XOR, here with 72.
     */
    private static char[] toChars(String string) {
	char[] charArray = string.toCharArray();
	if (charArray.length == 1) {
	    charArray[0] ^= 72;
	}
        return charArray;
    }
    
    /**
     * Uses the same index-modulo-5 XOR scheme as AgentClassLoader but with its own keys; for
     * example, index 3 uses key 88.
     */
    private static String decode(char[] chars) {
	char[] data = chars;
	for (int length = data.length, i = 0; length > i; i++) {
	    int key;
	    switch (i % 5) {
	    case 0:
	        key = 33;
	        break;
	    case 1:
	        key = 6;
	        break;
	    case 2:
	        key = 8;
	        break;
	    case 3:
	        key = 88;
	        break;
	    default:
	        key = 72;
	        break;
	    }
            data[i] = (char) (data[i] ^ key);
	}
	return new String(data).intern();
    }
}
