package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Formats the index of an invocation, padded to a fixed width.
 */
final class IndexFormatter {

    static final IndexFormatter DEFAULT = new IndexFormatter(4);

    private final int width;

    private IndexFormatter(int width) {
        this.width = width;
    }

    String format(int index) {
        StringBuilder sb = new StringBuilder(Integer.toString(index));
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }
}
