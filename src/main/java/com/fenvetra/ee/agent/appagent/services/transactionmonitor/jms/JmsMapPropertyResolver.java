/*
 * Resolves a backend property from a JMS map message. The supplied map's entry under propertyKey
 * names which field of the map message to read. A missing key, a message that is not of MAP type,
 * or an absent field each give null. The static block sets the key, three log texts and the logger
 * at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class JmsMapPropertyResolver extends PropertyResolver {
    private static final Logger logger;
    public static final String propertyKey;
    private static final String[] logMessages;

    @Override
    public String resolve(TransactionContext3 transaction, Map<String, String> propertyMap) {
        boolean flagValue = flag;
        // A tracker that is not a JmsExitCallTracker throws ClassCastException here.
        JmsExitCallTracker tracker = (JmsExitCallTracker) transaction;
        // The value found is the name of a message field to read, not the result itself.
        String property = propertyMap.get(propertyKey);
        if (logger.isDebugEnabled()) {
            logger.debug(logMessages[1] + property + "");
        }
        // With no configured field name there is nothing to look up, so null is returned before
        // the message is inspected.
        if (property == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(logMessages[2] + property + "");
            }
            return null;
        }
        // Only trackers that report MAP are cast to JmsMapMessage; the cast assumes every such
        // tracker implements it.
        if (tracker.getMessageType() == MessageType.MAP) {
            String mapValue = ((JmsMapMessage) tracker).getMapProperty(property);
            // A null field value falls through to the same null return as a message that is not a
            // map.
            if (mapValue != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(logMessages[0] + mapValue + "");
                }
                return mapValue;
            }
        }
        // Reached both for non-map messages and for map messages lacking the field; each path logs
        // the requested field name, not a value.
        if (logger.isDebugEnabled()) {
            logger.debug(logMessages[1] + property + "");
        }
        if (logger.isDebugEnabled()) {
            logger.debug(logMessages[2] + property + "");
        }
        if (AFastMethodInterceptor.controlFlag) {
            flag = !flagValue;
        }
        return null;
    }

    // Reverses the single-character masking applied to obfuscated literals.
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        // Only one-character input changes, XORed with 0x66; other input is returned as its char
        // array.
        if (chars.length == 1) {
            chars[0] ^= 0x66;
        }
        return chars;
    }

    // XORs each character with a five-value rotating key.
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Position modulo 5 picks the key: positions 1 and 6 use 12, and position 9 uses 102.
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        String[] strArr = new String[3];
        // Public, so other code can read the key name this resolver expects in the property map.
        propertyKey = decodeString(decodeChars(""));
        strArr[0] = decodeString(decodeChars(""));
        strArr[1] = decodeString(decodeChars(""));
        strArr[2] = decodeString(decodeChars(""));
        logMessages = strArr;
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }
}
