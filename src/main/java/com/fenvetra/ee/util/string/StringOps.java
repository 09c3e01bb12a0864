package com.fenvetra.ee.util.string;

final class StringOps {
    private StringOps() {
    }

    static boolean matches(String string, String wildcardPattern) {
        if (string == null || wildcardPattern == null) {
            return false;
        }
        return matches(string, 0, wildcardPattern, 0);
    }

    private static boolean matches(String s, int si, String p, int pi) {
        while (pi < p.length()) {
            char c = p.charAt(pi);
            if (c == '*') {
                while (pi < p.length() && p.charAt(pi) == '*') {
                    pi++;
                }
                if (pi == p.length()) {
                    return true;
                }
                for (int i = si; i <= s.length(); i++) {
                    if (matches(s, i, p, pi)) {
                        return true;
                    }
                }
                return false;
            }
            if (si >= s.length() || (c != '?' && c != s.charAt(si))) {
                return false;
            }
            si++;
            pi++;
        }
        return si == s.length();
    }

    static StringBuilder reverse(StringBuilder sb) {
        return sb.reverse();
    }

    static boolean getBoolean(String string, boolean defaultValue) {
        if (string == null) {
            return defaultValue;
        }
        String s = string.trim();
        if (s.equalsIgnoreCase("true")) {
            return true;
        }
        if (s.equalsIgnoreCase("false")) {
            return false;
        }
        return defaultValue;
    }

    static int getInt(String string, int defaultValue) {
        if (string == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(string.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static long getLong(String string, long defaultValue) {
        if (string == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(string.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static String prefixOf(StringBuilder string, int length) {
        return string.substring(0, Math.min(length, string.length()));
    }

    static int indexOf(StringBuilder string, String search) {
        return string.indexOf(search);
    }

    static int findEnd(StringBuilder string) {
        int end = string.length();
        while (end > 0 && Character.isWhitespace(string.charAt(end - 1))) {
            end--;
        }
        return end;
    }

    static void trimTo(StringBuilder string, int toIndex) {
        if (toIndex >= 0 && toIndex < string.length()) {
            string.setLength(toIndex);
        }
    }

    static void trimEnd(StringBuilder string) {
        string.setLength(findEnd(string));
    }

    static String joinStrings(String[] array) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }

    static void compact(StringBuilder string) {
        int out = 0;
        boolean lastSpace = false;
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            boolean space = Character.isWhitespace(c);
            if (space && (lastSpace || out == 0)) {
                continue;
            }
            string.setCharAt(out++, space ? ' ' : c);
            lastSpace = space;
        }
        string.setLength(out);
        trimEnd(string);
    }

    static boolean isValid(String string) {
        return string != null && string.trim().length() > 0;
    }

    static String getPackageName(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(0, dot);
    }
}
