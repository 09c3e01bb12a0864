package com.fenvetra.ee.util.string;

import com.fenvetra.ee.util.collections.CollectionUtil;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Utilities for Java Strings.
 * This class consists of utility methods which operate on strings and ints.
 * Null inputs produce null outputs.
 * Empty Inputs produce empty outputs. <br/> <br/>
 * <p/>
 * A default delimiter is provided in the form of {@link StringUtil#DELIMITER}.
 */
@SuppressWarnings("UnusedDeclaration")
public class StringUtil {
    public static final String DELIMITER = StringUtil.decodeString(StringUtil.decodeChars(""));
    public static final char DELIMITER_CHAR = '|';
    private static final String[] MESSAGES={
        StringUtil.decodeString(StringUtil.decodeChars("")),
        StringUtil.decodeString(StringUtil.decodeChars("")),
        StringUtil.decodeString(StringUtil.decodeChars("")),
        StringUtil.decodeString(StringUtil.decodeChars("")),
        StringUtil.decodeString(StringUtil.decodeChars("")),
        StringUtil.decodeString(StringUtil.decodeChars("")),
        StringUtil.decodeString(StringUtil.decodeChars("")),
    };
    private static final int[] EMPTY_INTS = new int[0];
    private static final String[] EMPTY_STRINGS = new String[0];

    private StringUtil() {
    }

    /**
     * Joins the elements of an int array into a string using the default delimiter.
     */
    public static String joinInts(int[] ints) {
        if (ints == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        final int flag=StringUtils.guardFlag;
        for (int i = 0; i < ints.length; i++) {
            if (i > 0) {
                buf.append(DELIMITER_CHAR);
            }
            buf.append(ints[i]);
            if(flag != 0){
                break;
            }
        }
        return buf.toString();
    }

    /**
     * Parses a delimited string of ints. A token that is not an int makes it throw immediately.
     *
     * @throws NumberFormatException
     */
    public static int[] parseInts(String intsString) {
        final int flag=StringUtils.guardFlag;
        if (intsString == null) {
            return null;
        }
        intsString = intsString.trim();
        if (intsString.length() == 0) {
            return EMPTY_INTS;
        }
        String[] ints = StringSplitter.split(intsString, DELIMITER);
        int[] res = new int[ints.length];
        for (int i = 0; i < ints.length; i++) {
            try {
                res[i] = Integer.parseInt(ints[i].trim());
            } catch (NumberFormatException ex) {
                throw new NumberFormatException(MESSAGES[1] + intsString +
                        MESSAGES[2] + MESSAGES[0] + ints[i] + "");
            }
            if(flag != 0){
                break;
            }
        }
        return res;
    }

    @Deprecated
    public static String joinStrings(String... strings) {
        return joinStrings(strings, DELIMITER_CHAR);
    }

    @Deprecated
    public static String joinStringsOrEmpty(String... strings) {
         String result = joinStrings(strings, DELIMITER_CHAR);
        if (result == null) {
            return "";
        }
        return result;
    }

    public static String joinCollectionOrEmpty(Collection<String> strings) {
         String result = joinCollection(strings, DELIMITER_CHAR);
        if (result == null) {
            return "";
        }
        return result;
    }

    public static String joinCollectionOrEmpty(Collection<String> strings, char delimiter) {
         String result = joinCollection(strings, delimiter);
        if (result == null) {
            return "";
        }
        return result;
    }

    public static String joinStrings(String[] strings, char delimiter) {
        if (strings == null) {
            return null;
        }
        return joinCollection(CollectionUtil.asList(strings), delimiter);
    }

    public static String joinCollection(Collection<String> input, char delimiter) {
        final int flag=StringUtils.guardFlag;
        if (input == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (String s : input) {
            DelimiterValidator.ensureNoDelimiter(s, delimiter);

            if (!first) {
                sb.append(delimiter);
            }
            sb.append(s);
            first = false;
            if(flag != 0){
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Joins the elements of the list from start to end, both inclusive, with the given delimiter.
     */
    public static String joinRange(List<String> input, int start, int end, char delimiter) {
        final int flag=StringUtils.guardFlag;
        if (input == null) {
            return null;
        }
        if (start > end) {
            throw new IllegalArgumentException(MESSAGES[6] + start + MESSAGES[3]
                    + end + "");
        }
        if (end >= input.size()) {
            throw new IllegalArgumentException(MESSAGES[5] + end + MESSAGES[4]
                    + input.size() + "");
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (int i = start; i <= end; i++) {
            String s = input.get(i);
            DelimiterValidator.ensureNoDelimiter(s, delimiter);

            if (!first) {
                sb.append(delimiter);
            }
            sb.append(s);
            first = false;
            if(flag != 0){
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Splits a string into an array of string tokens using the default delimiter.
     */
    public static String[] splitDefault(String str) {
        return splitString(str, DELIMITER);
    }

    /**
     * Splits a string into an array of strings based on the default delimiter.
     * If the string is null, then the <code>other</code> array of strings is used.
     *
     * @param str   String to be tokenized.
     * @param other Array to be returned in case of null.
     * @return String[]
     */
    public static String[] splitOrDefault(String str, String[] other) {
        String[] temp = splitString(str, DELIMITER);
        if (temp == null) {
            return other;
        } else {
            return temp;
        }
    }

    /**
     * Splits the trimmed string by the given delimiter.
     * Returns null for a null string and an empty array for a blank one.
     */
    public static String[] splitString(String str, String delimiter) {
        if (str == null) {
            return null;

        } else {
            str = str.trim();
            if (str.length() == 0) {
                return EMPTY_STRINGS;
            } else {
                return StringSplitter.split(str, delimiter);
            }
        }
    }

    /**
     * Splits a token based on the preferred delimiter. If str is null returns an empty array.
     * See {@link StringUtil#splitDefault(java.lang.String)}
     */
    public static String[] splitOrEmpty(String str) {
        String[] res = splitDefault(str);

        if (res == null) {
            return EMPTY_STRINGS;
        } else {
            return res;
        }
    }

    /**
     * Splits a string using the given delimiter.
     */
    public static String[] splitByChar(String str, char delimiter) {
        String[] res = splitString(str, delimiter + "");

        if (res == null) {
            return EMPTY_STRINGS;
        } else {
            return res;
        }
    }

    public static String joinLongs(Collection<Long> longs, char delimiter) {
        final int flag=StringUtils.guardFlag;
        if (longs == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (Long s : longs) {
            if (!first) {
                sb.append(delimiter);
            }
            sb.append(s.longValue());
            first = false;
            if(flag != 0){
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Prints a joined sample and the number of tokens it splits into.
     *
     * @param args not used
     */
    public static void demo(String[] args) {
        String strs = StringUtil.joinStrings(new String[]{
                "", ""
        });
        System.out.println(strs);
        System.out.println(StringUtil.splitDefault(strs).length);
    }

    private static char[] decodeChars(String s) {
        return s.toCharArray();
    }

    private static String decodeString(char[] s) {
        for (int i = 0, srcLength = s.length; i < srcLength; ++i) {
            s[i] ^= (i % 5) == 4 ? '\24' : (i % 5) == 3 ? 'u' : (i % 5) == 2 ? '-' : (i % 5) == 1 ? 's' : 'O';
        }
        return new String(s).intern();
    }
    public static boolean areEqual(String a, String b) {
        return StringUtils.equalsNullSafe(a, b);
    }

    public static boolean safeEquals(String a, String b) {
        return StringUtils.equalsNullSafe(a, b);
    }

    public static String defaultIfEmpty(String value, String defaultValue) {
        return StringUtils.defaultIfEmpty(value, defaultValue);
    }

    public static String firstSegments(String value, int count) {
        return StringUtils.prefixSegments(value, count);
    }

    public static String lastSegments(String value, int count) {
        return StringUtils.suffixSegments(value, count);
    }

    public static String indentation(int depth) {
        return StringUtils.indent(depth);
    }

    public static boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNullOrEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }

    public static String listToString(List<String> values) {
        return values == null ? null : StringUtils.join(values);
    }

    public static boolean parseBoolean(String value, boolean defaultValue) {
        return StringUtils.getBoolean(value, defaultValue);
    }

    public static boolean toBoolean(String value, boolean defaultValue) {
        return StringUtils.getBoolean(value, defaultValue);
    }

    public static int toInt(String value, int defaultValue) {
        return StringUtils.getInt(value, defaultValue);
    }

    public static List<String> splitList(String value) {
        return StringUtils.splitToList(value);
    }

    public static List<String> splitToList(String value) {
        return StringUtils.splitToList(value);
    }

    public static List<String> toList(String value) {
        return StringUtils.splitToList(value);
    }

    public static String[] splitToArray(String value) {
        return StringUtils.split(value);
    }

    public static String[] tokenize(String value) {
        return StringUtils.split(value);
    }

    public static Set<String> splitToSet(String value) {
        return StringUtils.splitToSet(value);
    }
}
