/*
 * Reads JMS connection details and a destination name from runtime objects by reflection and
 * returns them as strings, using a fallback value when the reflective access throws
 * ReflectionException2. getHost, getPort and getMajorVersion each read one static field of the
 * same class, which is looked up through the caller's class loader. getDestinationName tries a
 * field of the dispatcher first and then a no-argument method. It records which path has failed in
 * two static volatile flags, so later calls from any thread skip that path.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmsConnectionInfo {

    /**
     * Table indexed by position: entry 3 is the class read by the three static getters, 2, 9 and
     * 13 are its fields, 7 and 10 are the dispatcher field and method, 0 is the default
     * destination, and the rest are log text. Reordering entries changes which name each getter
     * uses.
     */
    private static final String[] encodedStrings = {
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars(""))
    };

    private static Logger logger = Logger.getLogger(xorDecrypt(toXorChars("")));
    /**
     * Once false, getDestinationName skips both reflective steps and returns the default on every
     * later call; nothing in the class sets it back to true.
     */
    private static volatile boolean lookupEnabled = true;
    /**
     * Once true, each call skips the field read and goes straight to the method call.
     */
    private static volatile boolean fallbackUsed = false;

    private JmsConnectionInfo() {
    }

    public static String getHost(ClassLoader cl) {
        try {
            Object o = ReflectionHelper.getStaticValue(encodedStrings[3], cl, encodedStrings[2]);
            // A null static value becomes the four-character string "null", not the empty
            // fallback.
            return String.valueOf(o);
        } catch (ReflectionException2 ignored) {
            if (!ignored.isLoggingSuppressed()) {
                logger.warn(encodedStrings[4], ignored);
            }
            return "";
        }
    }

    public static String getPort(ClassLoader cl) {
        try {
            Object o = ReflectionHelper.getStaticValue(encodedStrings[3], cl, encodedStrings[9]);
            return String.valueOf(o);
        } catch (ReflectionException2 ignored) {
            if (!ignored.isLoggingSuppressed()) {
                logger.error(encodedStrings[8], ignored);
            }

            return "";
        }
    }

    public static String getMajorVersion(ClassLoader cl) {
        try {
            Object o = ReflectionHelper.getStaticValue(encodedStrings[3], cl, encodedStrings[13]);
            return String.valueOf(o);
        } catch (ReflectionException2 ignored) {
            if (!ignored.isLoggingSuppressed()) {
                logger.error(encodedStrings[14], ignored);
            }
        }
        // Reached only when the read failed, because the try block returns on success.
        return "";
    }

    // Tries the field first, then the method; when both fail the default is returned and lookup is turned off.
    public static String getDestinationName(Object dispatcher) {
        String value = null;

        if (lookupEnabled) {
            if (!fallbackUsed) {
                value = readFieldString(dispatcher, value);
            }

            // A null from the field read, whether the read failed or the field holds null,
            // switches every later call to the method path, even when the method then succeeds.
            if (value == null) {
                fallbackUsed = true;
                value = invokeNoArgString(dispatcher, value);
            }
        }

        if (value == null) {
            // Reached when the method also gave null or failed, or when lookup was already off, so
            // every later call returns entry 0.
            lookupEnabled = false;
            value = encodedStrings[0];
        }

        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[1] + value);
        }

        return value;
    }

    private static String readFieldString(Object dispatcher, String value) {
        try {
            // A field value that is not a String raises ClassCastException, which this catch does
            // not handle.
            value = (String) ReflectionHelper.getFieldValueChecked(dispatcher, encodedStrings[7], true);
        } catch (ReflectionException2 ignored) {
            if (!ignored.isLoggingSuppressed()) {
                logger.warn(encodedStrings[5] + dispatcher.getClass() + encodedStrings[6] + ignored);
            }
        }
        return value;
    }

    private static String invokeNoArgString(Object dispatcher, String value) {
        try {
            value = (String) ReflectionHelper.invokeNoArgMethod(dispatcher, encodedStrings[10]);
        } catch (ReflectionException2 ignored2) {
            if (!ignored2.isLoggingSuppressed()) {
                logger.warn(encodedStrings[11] + dispatcher.getClass() + encodedStrings[12] + ignored2);
            }
            // Only a thrown failure turns lookup off here; a null return is handled by
            // getDestinationName, which turns it off as well.
            lookupEnabled = false;
        }
        return value;
    }

    // String constants are stored XOR-encoded; these two helpers decode them.
    private static char[] toXorChars(String s) {
        // A one-character input is XORed with 12 here and then with 0x1b at position 0 in
        // xorDecrypt, so its net key is 0x17; longer inputs pass through unchanged.
        int key = 12;
        char[] data = s.toCharArray();
        if (data.length == 1) {
            data[0] = (char) (data[0] ^ key);
        }
        return data;
    }

    private static String xorDecrypt(char[] data) {
        for (int i = 0; i < data.length; i++) {
            int key;
            // The key cycles with the position modulo 5: positions 0 and 5 use 0x1b, and position
            // 7 uses 0x5f.
            switch (i % 5) {
                case 0:
                    key = 0x1b;
                    break;
                case 1:
                    key = 0x23;
                    break;
                case 2:
                    key = 0x5f;
                    break;
                case 3:
                    key = 0x51;
                    break;
                default:
                    key = 0xc;
                    break;
            }
            data[i] = (char) (data[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(data).intern();
    }
}
