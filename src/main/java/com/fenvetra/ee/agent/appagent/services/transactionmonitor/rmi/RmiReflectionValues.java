/*
 * Static helpers that read a String value and an int value from an object through a reflective
 * path, using the caller's logger. Each falls back to a fixed default when the read fails or
 * yields nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RmiReflectionValues {
    private static final String strings [] = {
            xorDecrypt("".toCharArray()),
            xorDecrypt("".toCharArray()),
            xorDecrypt("".toCharArray()),
            xorDecrypt("".toCharArray()),
            xorDecrypt("".toCharArray())
    };

    public static final String SHARED_VALUE = xorDecrypt("".toCharArray());

    /**
     * Reads path strings[3]. A failure or a null value returns strings[2], so the result is never
     * null.
     */
    public static String getStringField( Object obj, Logger logger ) {
        String retVal = null;
        try {
            retVal = (String) ReflectionHelper.getPathValue(obj, strings[3]);
        } catch (ReflectionException2 e) {
            // Silent failures are not logged; others log the message and the cause, not the
            // exception itself.
            if( !e.isSilent() )
                logger.warn(strings[4] + e.getMessage(), e.getCause());
        }
        if (retVal == null) {
            retVal = strings[2];
        }
        return retVal;
    }

    /**
     * Reads path strings[1]. If the read fails, -1 is kept and "-1" is returned; a read of 8080
     * returns "8080".
     */
    public static String getIntFieldAsString( Object obj, Logger logger ) {
        int retVal = -1;
        try {
            retVal = (Integer) ReflectionHelper.getPathValue(obj, strings[1]);
        } catch (ReflectionException2 e) {
            if( !e.isSilent() )
                logger.warn(strings[0] + e.getMessage(), e.getCause());
        }
        return String.valueOf(retVal);
    }

    // string decoding helper
    private static String xorDecrypt(char[] string) {
        int n;
        int length = string.length;
        for (n = 0; length > n; ++n) {
            char c = string[n];
            int n2 = 0;
            switch (n % 5) {
                case 0: {
                    n2 = 82;
                    break;
                }
                case 1: {
                    n2 = 125;
                    break;
                }
                case 2: {
                    n2 = 52;
                    break;
                }
                case 3: {
                    n2 = 115;
                    break;
                }
                default: {
                    n2 = 37;
                }
            }
            string[n] = (char) (c ^ n2);
        }
        String s = new String(string).intern();
        return s;
    }
}
