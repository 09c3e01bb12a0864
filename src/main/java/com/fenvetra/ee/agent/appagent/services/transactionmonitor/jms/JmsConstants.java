package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class JmsConstants {
    public static final String HEADER_KEY_A;
    public static final String HEADER_KEY_B;
    public static final String HEADER_KEY_C;
    public static final String HEADER_KEY_D;
    public static final String HEADER_KEY_E;
    public static final String HEADER_KEY_F;
    /**
     * This initializer runs before the static block because static initializers execute in textual
     * order, so HEADER_KEY_G is already set when the map entry below reads it.
     */
    public static final String HEADER_KEY_G = xorToString(xorToChars(""));
    public static final String HEADER_KEY_H;
    public static final String HEADER_KEY_I;
    public static final String HEADER_KEY_J;
    public static final String HEADER_KEY_K;
    public static Map<String, String> keyNameMap;
    public static Collection<String> keyNames;

    static {
        HEADER_KEY_F = xorToString(xorToChars(""));
        HEADER_KEY_J = xorToString(xorToChars(""));
        HEADER_KEY_B = xorToString(xorToChars(""));
        HEADER_KEY_C = xorToString(xorToChars(""));
        HEADER_KEY_A = xorToString(xorToChars(""));
        HEADER_KEY_H = xorToString(xorToChars(""));
        HEADER_KEY_D = xorToString(xorToChars(""));
        HEADER_KEY_I = xorToString(xorToChars(""));
        HEADER_KEY_E = xorToString(xorToChars(""));
        HEADER_KEY_K = xorToString(xorToChars(""));
        keyNameMap = new HashMap<>();
        keyNames = new HashSet<>();
        // If two decoded map keys turn out equal, the later put replaces the earlier one, so the
        // map can hold fewer than eleven entries.
        keyNameMap.put(xorToString(xorToChars("")), HEADER_KEY_A);
        keyNameMap.put(xorToString(xorToChars("")), HEADER_KEY_B);
        keyNameMap.put(xorToString(xorToChars("")), HEADER_KEY_C);
        keyNameMap.put(xorToString(xorToChars("")), HEADER_KEY_D);
        keyNameMap.put(xorToString(xorToChars("")), HEADER_KEY_E);
        keyNameMap.put(xorToString(xorToChars("")), HEADER_KEY_F);
        keyNameMap.put(xorToString(xorToChars("")), HEADER_KEY_G);
        keyNameMap.put(xorToString(xorToChars("")), HEADER_KEY_H);
        keyNameMap.put(xorToString(xorToChars("")), HEADER_KEY_I);
        keyNameMap.put(xorToString(xorToChars("")), HEADER_KEY_J);
        keyNameMap.put(xorToString(xorToChars("")), HEADER_KEY_K);
        // keySet returns a live view rather than a copy. Because keyNameMap is public and
        // non-final, later puts show up in keyNames, and removing a name from keyNames also
        // removes its map entry.
        keyNames = keyNameMap.keySet();
    }

    /**
     * Only a one-character string gets this extra XOR of its single char; empty and longer arrays
     * pass through unchanged. A one-char value is therefore XORed twice, here and again with the
     * index-0 key in xorToString.
     */
    private static char[] xorToChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 74);
        }
        return chars;
    }

    // Decodes in place with a repeating five-value XOR key.
    private static String xorToString(char[] chars) {
        // The key index cycles every five chars; for example index 8 gives 8 % 5 = 3 and uses the
        // fourth key.
        int length = chars.length;
        char[] result = chars;
        for (int i = 0; length > i; i++) {
            char[] current = result;
            int idx = i;
            char c = current[idx];
            int key;
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 74;
                    break;
            }
            current[idx] = (char)(c ^ key);
        }
        return new String(result).intern();
    }
}
