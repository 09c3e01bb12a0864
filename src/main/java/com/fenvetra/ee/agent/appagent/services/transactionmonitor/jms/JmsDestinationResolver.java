/*
 * Resolves a JMS exit call's backend property to the name of its destination, logging that name at
 * debug level first. The static block sets the logger and the log prefix once, when the class
 * loads, using the two character helpers below it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class JmsDestinationResolver extends PropertyResolver {
    private static final Logger logger;
    private static final String logPrefix;

    @Override
    public String resolve(TransactionContext3 transaction, Map<String, String> propertyTypesMap) {
        // The cast expects a JmsExitCallTracker; any other TransactionContext3 passed in throws
        // ClassCastException.
        JmsExitCallTracker tracker = (JmsExitCallTracker) transaction;
        if (logger.isDebugEnabled()) {
            logger.debug(logPrefix + tracker.getDestination().getName() + "");
        }
        // The property map is ignored. getDestination() is called again here rather than reused,
        // so a null destination throws NullPointerException here or in the debug branch.
        return tracker.getDestination().getName();
    }

    // Reverses the single-character masking applied to obfuscated literals.
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input is changed; empty or longer input comes back as its plain
        // char array.
        if (chars.length == 1) {
            chars[0] ^= 0x3b;
        }
        return chars;
    }

    // XORs each character with a five-value rotating key.
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on position modulo 5, so positions 0 and 5 both use 88 and position
            // 7 uses 126 (7 % 5 = 2); chars are overwritten in place.
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Runs at class load, so logger and logPrefix are set before any resolve call reads them.
        logger = Logger.getLogger(decodeString(decodeChars("")));
        logPrefix = decodeString(decodeChars(""));
    }
}
