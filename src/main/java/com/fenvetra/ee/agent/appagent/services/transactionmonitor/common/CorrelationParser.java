package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Map;
import java.util.TreeMap;

/**
 * Encodes and decodes the per-component segments of a correlation header:
 * an optional label followed by index/value pairs.
 */
public final class CorrelationParser {
    private static final char LABEL_SEPARATOR = '#';
    private static final char PAIR_SEPARATOR = '|';
    private static final char VALUE_SEPARATOR = '~';

    private CorrelationParser() {
    }

    public static String encodeSegments(Map<Integer, String> segments, int componentCount, String label) {
        StringBuilder encoded = new StringBuilder();
        if (label != null && !label.isEmpty()) {
            encoded.append(label).append(LABEL_SEPARATOR);
        }
        boolean first = true;
        for (Map.Entry<Integer, String> segment : new TreeMap<Integer, String>(segments).entrySet()) {
            if (segment.getKey() >= componentCount || segment.getValue() == null) {
                continue;
            }
            if (!first) {
                encoded.append(PAIR_SEPARATOR);
            }
            encoded.append(segment.getKey()).append(VALUE_SEPARATOR).append(segment.getValue());
            first = false;
        }
        return encoded.toString();
    }

    public static Map<Integer, String> parse(String encoded) {
        Map<Integer, String> segments = new TreeMap<Integer, String>();
        if (encoded == null || encoded.isEmpty()) {
            return segments;
        }
        String pairs = encoded.substring(encoded.indexOf(LABEL_SEPARATOR) + 1);
        for (String pair : pairs.split("\\" + PAIR_SEPARATOR)) {
            int split = pair.indexOf(VALUE_SEPARATOR);
            if (split <= 0) {
                continue;
            }
            try {
                segments.put(Integer.valueOf(pair.substring(0, split)), pair.substring(split + 1));
            } catch (NumberFormatException e) {
                continue;
            }
        }
        return segments;
    }

    public static Map<Integer, String> parseSegments(String encoded) {
        return parse(encoded);
    }
}
