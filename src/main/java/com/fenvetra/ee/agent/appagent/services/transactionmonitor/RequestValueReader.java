package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the values of a request object whose type the agent does not know: as a whole, from its
 * string form, and by name, from its entries when it is a map.
 */
public final class RequestValueReader {
    private RequestValueReader() {
    }

    public static String readValue(Logger logger, Object source) {
        return source != null ? String.valueOf(source) : null;
    }

    public static Map<String, String> readValues(Logger logger, Object source) {
        Map<String, String> values = new HashMap<String, String>();
        if (source instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) source).entrySet()) {
                if (entry.getKey() != null) {
                    values.put(String.valueOf(entry.getKey()), entry.getValue() != null ? String.valueOf(entry.getValue()) : null);
                }
            }
        } else if (source != null && logger != null && logger.isDebugEnabled()) {
            logger.debug("No named values in request of type " + source.getClass().getName());
        }
        return values;
    }
}
