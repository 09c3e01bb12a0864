package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;

/**
 * Places the end user monitoring header after the opening head tag of a page and the footer before its
 * closing body tag.
 */
public final class EUMHtmlParserHelper {
    private static final String HEAD_TAG = "<head";
    private static final String BODY_END_TAG = "</body";

    private EUMHtmlParserHelper() {
    }

    public static String render(EUMHtmlParser.MyCharBuffer buffer, IEndUserMonitoringDelegate delegate) {
        char[] chars = buffer.chars();
        int length = buffer.length();
        String page = new String(chars, 0, length);
        if (delegate == null || !delegate.isValidTransaction()) {
            return page;
        }
        StringBuilder out = new StringBuilder(length + 512);
        int position = 0;
        int head = indexOfIgnoreCase(chars, length, HEAD_TAG, 0);
        if (head >= 0) {
            int headEnd = indexOf(chars, length, '>', head);
            if (headEnd >= 0 && delegate.doInjectHeader()) {
                out.append(chars, 0, headEnd + 1).append(delegate.getHeader());
                position = headEnd + 1;
            }
        }
        int bodyEnd = lastIndexOfIgnoreCase(chars, length, BODY_END_TAG);
        if (bodyEnd >= position && delegate.doInjectFooter()) {
            out.append(chars, position, bodyEnd - position).append(delegate.getFooter());
            position = bodyEnd;
        }
        out.append(chars, position, length - position);
        return out.toString();
    }

    public static int indexOfIgnoreCase(char[] chars, int length, String pattern, int from) {
        int last = length - pattern.length();
        for (int i = Math.max(from, 0); i <= last; i++) {
            if (regionMatches(chars, i, pattern)) {
                return i;
            }
        }
        return -1;
    }

    public static int lastIndexOfIgnoreCase(char[] chars, int length, String pattern) {
        for (int i = length - pattern.length(); i >= 0; i--) {
            if (regionMatches(chars, i, pattern)) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOf(char[] chars, int length, char c, int from) {
        for (int i = Math.max(from, 0); i < length; i++) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    private static boolean regionMatches(char[] chars, int offset, String pattern) {
        for (int j = 0; j < pattern.length(); j++) {
            if (Character.toLowerCase(chars[offset + j]) != pattern.charAt(j)) {
                return false;
            }
        }
        return true;
    }
}
