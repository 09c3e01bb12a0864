package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.Map;
import java.util.Set;

/**
 * Masks the values of sensitive system properties and environment variables before they leave the agent.
 */
public class SensitiveDataScrubber extends Scrubber {
    public SensitiveDataScrubber(Set<Scrubber> rules, AgentLogger logger) {
        super(rules, logger);
    }

    public void scrubArray(String[] names, SensitiveDataConfig.Type type, String mask) {
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            if (matches(type, names[i])) {
                names[i] = mask;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void scrubMap(Map map, SensitiveDataConfig.Type type) {
        if (map == null) {
            return;
        }
        for (Object entry : map.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            if (matches(type, String.valueOf(e.getKey()))) {
                e.setValue(MASK);
                if (logger != null && logger.isDebugEnabled()) {
                    logger.debug(type + " " + e.getKey());
                }
            }
        }
    }
}
