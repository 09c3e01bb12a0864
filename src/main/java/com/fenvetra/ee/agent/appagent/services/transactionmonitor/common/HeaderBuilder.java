package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds and reads the correlation header that an exit call carries to the
 * next tier: name/value pairs appended to a base value.
 */
public class HeaderBuilder {
    public static final String CORRELATION_HEADER = "fenvetra-correlation";
    public static final Object[] EMPTY_ARGS = new Object[0];
    public static final Object[] NO_ARGS = EMPTY_ARGS;
    public static final Object[] HEADER_NAME = new Object[] {CORRELATION_HEADER};

    private static final char PAIR_SEPARATOR = '*';
    private static final char VALUE_SEPARATOR = '=';

    private final StringBuilder header;
    private final Map<String, String> values = new LinkedHashMap<String, String>();
    protected String name = CORRELATION_HEADER;

    public HeaderBuilder() {
        this.header = new StringBuilder();
    }

    public HeaderBuilder(CharSequence header) {
        this.header = header instanceof StringBuilder ? (StringBuilder) header
                : new StringBuilder(header != null ? header : "");
        parse(this.header.toString());
    }

    private void parse(String text) {
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(PAIR_SEPARATOR, start);
            if (end < 0) {
                end = text.length();
            }
            int split = text.indexOf(VALUE_SEPARATOR, start);
            if (split > start && split < end) {
                this.values.put(text.substring(start, split), text.substring(split + 1, end));
            }
            start = end + 1;
        }
    }

    public HeaderBuilder put(String key, String value) {
        if (key == null || value == null) {
            return this;
        }
        if (this.header.length() > 0) {
            this.header.append(PAIR_SEPARATOR);
        }
        this.header.append(key).append(VALUE_SEPARATOR).append(value);
        this.values.put(key, value);
        return this;
    }

    public HeaderBuilder put(String key, StringBuilder value) {
        return put(key, value != null ? value.toString() : null);
    }

    public String get(String key) {
        return this.values.get(key);
    }

    public String getValue(String key) {
        return this.values.get(key);
    }

    public String getHeader(String key) {
        return this.values.get(key);
    }

    public String getProperty(String key) {
        return this.values.get(key);
    }

    public Map<String, String> getProperties() {
        return this.values;
    }

    public String asString() {
        return this.name;
    }

    public String build() {
        return this.header.toString();
    }

    @Override
    public String toString() {
        return build();
    }
}
