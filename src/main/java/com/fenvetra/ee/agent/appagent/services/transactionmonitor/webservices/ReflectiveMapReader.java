/*
 * Walks a request object through three successive no-argument reflective calls, each named by an
 * entry of literalTable, and returns the last result as a string map. A null at any step ends the
 * walk with null. Reflection failures inside ReflectionHelper reach the caller as
 * ReflectionException2.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class ReflectiveMapReader {
    private static final String[] literalTable = new String[]{decodeXorChars("".toCharArray()), decodeXorChars("".toCharArray()), decodeXorChars("".toCharArray()), decodeXorChars("".toCharArray()), decodeXorChars("".toCharArray()), decodeXorChars("".toCharArray())};
    public static boolean enabled = false;
    public static boolean branchFlag;

    /**
     * Entry 0 is called on the request, entry 3 on its result and entry 5 on the next; entry 4 is
     * a debug message, and entries 2 and 1 wrap the class name in the info message.
     */
    public static Map<String, String> extractStringMap(Object request, Logger logger) throws ReflectionException2 {
        if (request == null) return null;

        Object transactionContextMsgObj = ReflectionHelper.invokeNoArg(request, literalTable[0]);
        if (transactionContextMsgObj == null) return null;

        Object storeValueObj = ReflectionHelper.invokeNoArg(transactionContextMsgObj, literalTable[3]);
        if (storeValueObj == null) return null;

        if (logger.isDebugEnabled()) logger.debug(literalTable[4]);

        Object mapObj = ReflectionHelper.invokeNoArg(storeValueObj, literalTable[5]);
        Map<String, String> stringMap;
        // Because generic types are erased, this cast checks only that mapObj is a Map, so key and
        // value types are never verified here. A null mapObj casts without error and is returned
        // as null, so getClass() in the handler runs only on a non-null, non-Map object.
        try {
            stringMap = (Map<String, String>) mapObj;
        } catch (ClassCastException e) {
            logger.info(literalTable[2] + mapObj.getClass().getName() + literalTable[1]);
            stringMap = null;
        }

        return stringMap;
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeXorChars(char[] chars) {
        char[] xorKey = new char[] {93, 22, 110, 109, 30};
        // Each char is XORed with the key entry at i modulo the key length, changing the array in
        // place, and the result is interned.
        for (int i = 0, l = chars.length, j = xorKey.length; i < l; i++)
            chars[i] = (char) (chars[i] ^ xorKey[i % j]);
        return new String(chars).intern();
    }
}
