/*
 * Builds a text description of a message with JmsMessageHelper and writes it to the given logger
 * at debug level. The log prefix comes from strings[0], and strings[1] is passed to the describer.
 * Both are built once by the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsMessageHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * <p>This class provides a convenience method for diagnostic logging of message details at the debug level.</p>
 */
@Deprecated
class TraceLogHelper {

    static String describeAndLog(Object message, String messagePrefix, Logger traceLogger)
    {
        // The description is built and returned even when debug logging is off, so callers always
        // get the text.
        String describedMessage = JmsMessageHelper.describe(message, strings[1]);
        // The debug check keeps the string concatenation from running when debug is off.
        if (traceLogger.isDebugEnabled())
        {
            traceLogger.debug(strings[0] + describedMessage);
        }
        return describedMessage;
    }

    private static final String[] strings;
    static {
        // Each entry is XORed per index with the key cycle 97, 32, 83, 66, 119 and then interned.
        String[] values = new String[2];

        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] = (char) (c ^ key);
        }
        values[0] = new String(chars).intern();

        char[] chars1 = "".toCharArray();
        int length1 = chars1.length;
        for (int i = 0; length1 > i; i++) {
            char c = chars1[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars1[i] = (char) (c ^ key);
        }
        values[1] = new String(chars1).intern();

        strings = values;
    }
}
