/*
 * Holds four label strings decoded once at class initialization for use within the package;
 * decodeXor changes each char in place with a key picked by its index mod 5 and returns the same
 * array.
 */
package com.fenvetra.ee.agent.appagent.services;

final class ServiceLabels {

    static final String labelA = new String(decodeXor("".toCharArray())).intern();
    static final String labelB = new String(decodeXor("".toCharArray())).intern();
    static final String labelC = new String(decodeXor("".toCharArray())).intern();
    static final String labelD = new String(decodeXor("".toCharArray())).intern();

    private static char[] decodeXor(char[] cstr) {
        char[] c1 = cstr;
        for (int i = 0; c1.length > i; ++i) {
            c1[i] = (char)(c1[i] ^ ((i % 5 == 0) ? 76 : (i % 5 == 1) ? 104 : (i % 5 == 2) ? 83 : (i % 5 == 3) ? 90 : 42));
        }

        return c1;
    }
}
