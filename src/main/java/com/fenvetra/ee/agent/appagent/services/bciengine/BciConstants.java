/*
 * Holds two string constants, each computed once when the interface is initialized by its public
 * init method. Both init methods XOR their literal's characters with the same five keys, chosen by
 * position modulo 5, and return an interned string.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public abstract interface BciConstants
{
    /**
     * Fixed during interface initialization; calling initKeyPrefix again yields an equal, interned
     * string.
     */
    public static final String KEY_PREFIX = initKeyPrefix();

    public static final String KEY_SUFFIX = initKeySuffix();

    /**
     * Mutates only its own char array, so repeated calls always start from the same literal.
     */
    public static String initKeyPrefix() {
        char[] s = "".toCharArray();

        int limit = s.length;

        for (int counter = 0; counter < limit; counter++) {
            int type = counter % 5;
            switch (type) {
            case 0:
                s[counter] = (char)(s[counter] ^ 'T');
                break;
            case 1:
                s[counter] = (char)(s[counter] ^ '=');
                break;
            case 2:
                s[counter] = (char)(s[counter] ^ '=');
                break;
            case 3:
                s[counter] = (char)(s[counter] ^ 'y');
                break;
            default:
                s[counter] = (char)(s[counter] ^ '8');
            }

        }

        // Interning lets callers compare the result with other interned strings of equal content
        // by reference.
        return new String(s).intern();
    }

    /**
     * Uses the same key cycle as initKeyPrefix on its own literal; changing the keys in one method
     * does not change the other constant.
     */
    public static String initKeySuffix() {
        char[] s = "".toCharArray();

        int limit = s.length;

        for (int counter = 0; counter < limit; counter++) {
            int type = counter % 5;
            switch (type) {
            case 0:
                s[counter] = (char)(s[counter] ^ 'T');
                break;
            case 1:
                s[counter] = (char)(s[counter] ^ '=');
                break;
            case 2:
                s[counter] = (char)(s[counter] ^ '=');
                break;
            case 3:
                s[counter] = (char)(s[counter] ^ 'y');
                break;
            default:
                s[counter] = (char)(s[counter] ^ '8');
            }

        }

        return new String(s).intern();
    }
}
