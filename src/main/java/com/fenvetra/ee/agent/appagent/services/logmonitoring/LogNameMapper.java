/*
 * Turns a caller's log name into the file-name prefix used on disk. It looks the name up in a
 * fixed table of four entries filled at class load and returns unknown names unchanged.
 * LogFileReader uses the result as its directory filter prefix.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import java.util.HashMap;
import java.util.Map;

public class LogNameMapper {

    /**
     * Pre-XORs only a one-character string, here with 0x65, before the position-based cycle in
     * decodeToString.
     */
    private static char[] toCharsAdjusted(String s) {
        char[] result = s.toCharArray();

        if (result.length == 1) {
            result[0] ^= 0x65;
        }

        return result;
    }

    /**
     * XORs each character in place with one of five keys, chosen by its index modulo 5, and
     * interns the result.
     */
    private static String decodeToString(char[] encrypted) {
        for (int i = 0, il = encrypted.length; i < il; i++) {
            int modulo = i % 5;

            int key = 0;
            switch (modulo) {
            case 0:
                key = 0x25;
                break;
            case 1:
                key = 0x36;
                break;
            case 2:
                key = 0x42;
                break;
            case 3:
                key = 0x2c;
                break;
            case 4:
                key = 0x65;
                break;
            }

            encrypted[i] ^= key;
        }
        return new String(encrypted).intern();
    }

    /**
     * Static fields are set in textual order, so these keys exist before the static block below
     * reads them.
     */
    public static final String KEY_ONE = decodeToString(toCharsAdjusted(""));
    public static final String KEY_TWO = decodeToString(toCharsAdjusted(""));
    public static final String KEY_THREE = decodeToString(toCharsAdjusted(""));
    public static final String KEY_FOUR = decodeToString(toCharsAdjusted(""));

    /**
     * Written only by the static block; after class initialization it is only read.
     */
    private static final Map<String, String> lookup = new HashMap<String, String>();

    static {
        lookup.put(KEY_ONE, decodeToString(toCharsAdjusted("")));
        lookup.put(KEY_TWO, decodeToString(toCharsAdjusted("")));
        lookup.put(KEY_THREE, decodeToString(toCharsAdjusted("")));
        lookup.put(KEY_FOUR, decodeToString(toCharsAdjusted("")));
    }

    /**
     * Returns the mapped value, or the input itself when it has no entry; for example, an unlisted
     * name comes back as it was given.
     */
    public static String mapName(String inputName) {
        String result = lookup.get(inputName);
        if (result == null) {
            result = inputName;
        }
        return result;
    }
}
