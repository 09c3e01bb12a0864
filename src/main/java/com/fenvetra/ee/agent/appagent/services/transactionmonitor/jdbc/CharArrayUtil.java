package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * Character array access to SQL text for the statement classifier's scans.
 */
final class CharArrayUtil {
    private static final char[] EMPTY = new char[0];

    private CharArrayUtil() {
    }

    static char[] toCharArray(String text) {
        return text == null ? EMPTY : text.toCharArray();
    }
}
