package com.fenvetra.ee.util.string;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public final class StringSplitter {
    private static final String[] EMPTY = new String[0];

    private StringSplitter() {
    }

    public static String[] split(String value, String delimiter) {
        return split(value, delimiter, 0);
    }

    public static String[] split(String value, String delimiter, int limit) {
        if (value == null) {
            return EMPTY;
        }
        if (delimiter == null || delimiter.length() == 0) {
            return new String[]{value};
        }
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int index;
        while ((limit <= 0 || parts.size() < limit - 1) && (index = value.indexOf(delimiter, start)) >= 0) {
            parts.add(value.substring(start, index));
            start = index + delimiter.length();
        }
        parts.add(value.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    public static boolean startsWith(String value, String prefix, boolean ignoreCase) {
        if (value == null || prefix == null) {
            return false;
        }
        return value.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWith(String value, String suffix, boolean ignoreCase) {
        if (value == null || suffix == null || suffix.length() > value.length()) {
            return false;
        }
        return value.regionMatches(ignoreCase, value.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static String replace(String value, String target, String replacement) {
        if (value == null || target == null || target.length() == 0) {
            return value;
        }
        return value.replace(target, replacement == null ? "" : replacement);
    }

    public static String replaceAll(String value, String target, String replacement) {
        return replace(value, target, replacement);
    }

    public static Pattern toPattern(Collection<String> names, boolean ignoreCase) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (name == null || name.length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('|');
            }
            String[] pieces = name.split("\\*", -1);
            for (int i = 0; i < pieces.length; i++) {
                if (i > 0) {
                    sb.append(".*");
                }
                sb.append(Pattern.quote(pieces[i]));
            }
        }
        return Pattern.compile(sb.length() == 0 ? "(?!)" : sb.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
    }

    public static Pattern buildPattern(Collection<String> names, boolean ignoreCase) {
        return toPattern(names, ignoreCase);
    }
}
