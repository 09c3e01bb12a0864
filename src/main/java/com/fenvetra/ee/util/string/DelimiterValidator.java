/*
 * Throws IllegalArgumentException when a string contains a given delimiter; StringUtil's join
 * methods call it for each element before appending.
 */
package com.fenvetra.ee.util.string;

class DelimiterValidator {
    private static final String[] MESSAGES={
        DelimiterValidator.decodeString(DelimiterValidator.decodeChars("")),
        DelimiterValidator.decodeString(DelimiterValidator.decodeChars("")),
    };

    private DelimiterValidator() {        
    }

    /**
     * Ensure that the given String does not contain the delimiter
     */
    public static void ensureNoDelimiter(String s, char delimiter) {
        // A null string throws NullPointerException here; the message holds the string and the
        // delimiter, each after a MESSAGES prefix.
        if (s.indexOf(delimiter) != -1) {
            throw new IllegalArgumentException(MESSAGES[1] + s + MESSAGES[0] + delimiter + "");
        }
    }

    private static char[] decodeChars(String s) {
        char[] res = s.toCharArray();
        return res;
    }

    /**
     * XORs each character with a key picked by its index modulo 5, then interns the result.
     */
    private static String decodeString(char[] s) {
        for (int i = 0, srcLength = s.length; i < srcLength; ++i) {
            s[i] ^= (i % 5) == 4 ? 't' : (i % 5) == 3 ? '7' : (i % 5) == 2 ? '2' : (i % 5) == 1 ? 'l' : '6';
        }
        return new String(s).intern();
    }
}
