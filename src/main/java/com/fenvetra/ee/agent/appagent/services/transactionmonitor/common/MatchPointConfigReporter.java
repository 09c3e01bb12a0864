/*
 * Reports a list of transaction match point configurations. At debug level it logs, for each
 * entry, the entry point type, the enabled flag, the discovery enabled flag and the number of
 * custom match point definitions. It then publishes the whole list as a transient operation event
 * through the agent debug event sender. The event is sent whatever the log level, so the list
 * reaches the debug event path even when nothing is logged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugTransientOperationEvent;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class MatchPointConfigReporter {
    private static final Logger logger = Logger.getLogger(MatchPointConfigReporter.xorDecode(MatchPointConfigReporter.xorChars("")));
    private static final String[] strings = {
            MatchPointConfigReporter.xorDecode(MatchPointConfigReporter.xorChars("")),
            MatchPointConfigReporter.xorDecode(MatchPointConfigReporter.xorChars("")),
            MatchPointConfigReporter.xorDecode(MatchPointConfigReporter.xorChars("")),
            MatchPointConfigReporter.xorDecode(MatchPointConfigReporter.xorChars("")),
            MatchPointConfigReporter.xorDecode(MatchPointConfigReporter.xorChars("")),
            MatchPointConfigReporter.xorDecode(MatchPointConfigReporter.xorChars(""))};

    /**
     * When debug logging is on, the list and each entry's entry point type and discovery config
     * must be non-null or the loop throws. With debug off the method does not read the list and
     * passes it straight to the event, so a null list is not dereferenced here.
     */
    public static void reportConfigs(List<TransactionMatchPointConfig> matchPoints) {
        if (logger.isDebugEnabled()) {
            logger.debug(strings[5]);
            for (TransactionMatchPointConfig config : matchPoints) {
                logger.debug(strings[3] + config.getEntryPointType().name());
                logger.debug(strings[2] + config.isEnabled());
                logger.debug(strings[4] + config.getDiscoveryConfig().isEnabled());
                logger.debug(strings[0] + config.getCustomMatchPointDefinitionsAsArrayList().size());
                // When TransactionMonitor.pc is true, the loop stops after logging the first
                // entry.
                if (TransactionMonitor.pc) break;
            }
        }
        // strings[1] labels the event, and this method passes the caller's list object itself,
        // making no copy.
        AgentDebugTransientOperationEvent event = new AgentDebugTransientOperationEvent(strings[1], matchPoints);
        AgentDebugEventSender.getInstance().onEvent(event);
    }

    // First step of decoding an obfuscated string constant: single-character strings get an extra XOR.
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6f;
        }
        return chars;
    }

    // Second step: XOR each character with a repeating five-value key.
    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
