package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Turns a value gathered from an intercepted call into the string that names it: bytes as UTF-8
 * text, arrays element by element, anything else by its string form.
 */
public final class ValueFormatter {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private ValueFormatter() {
    }

    public static String format(Logger logger, Object value) {
        if (value == null) {
            return null;
        }
        try {
            if (value instanceof String) {
                return (String) value;
            }
            if (value instanceof byte[]) {
                return new String((byte[]) value, UTF8);
            }
            if (value instanceof Object[]) {
                return Arrays.toString((Object[]) value);
            }
            return value.toString();
        } catch (RuntimeException e) {
            if (logger != null && logger.isDebugEnabled()) {
                logger.debug("Cannot format " + value.getClass().getName(), e);
            }
            return null;
        }
    }
}
