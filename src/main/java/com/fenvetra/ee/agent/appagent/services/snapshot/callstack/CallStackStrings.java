/*
 * Builds five package-private string constants once, at class initialization, by running the same
 * index-based XOR loop over five character arrays. Each loop XORs every character with one of five
 * keys chosen by its index modulo five, wraps the result in a String and interns it. The blocks
 * assign the fragments in the order 1, 3, 4, 2, 5, so a field's number does not match its block's
 * position.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

class CallStackStrings
{
    /**
     * Final statics, each assigned exactly once in the static block below; the compiler requires
     * every one to be set before the block ends.
     */
    static final String fragment1;
    static final String fragment2;
    static final String fragment3;
    static final String fragment4;
    static final String fragment5;

    // Each fragment is decoded with the same rotating XOR key.
    static
    {
        // toCharArray returns a new array, so the in-place XOR does not alter the literal.
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int i = 0; (length = length) > i; i++) {
            char c = chars[i];
            int key;
            // Index 0 uses the first key, index 1 the second, up to index 4, then index 5 wraps
            // back to the first; a 7-character array uses keys 1, 2, 3, 4, 5, 1, 2 in that order.
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (c ^ key);
        }
        // Interning makes the fragment the canonical instance, so comparing it by identity with an
        // equal interned string holds.
        String oreo = new String(chars).intern();
        int delta = length;
        fragment1 = oreo;

        char[] chars2 = ("").toCharArray();
        int length2 = chars2.length;
        for (int i = 0; (length2 = length2) > i; i++) {
            char c = chars2[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars2[i] = (char) (c ^ key);
        }
        String oear = new String(chars2).intern();
        int delta2 = length2;
        // The second block feeds fragment3, not fragment2.
        fragment3 = oear;

        char[] chars3 = ("").toCharArray();
        int length3 = chars3.length;
        for (int i = 0; (length3 = length3) > i; i++) {
            char c = chars3[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars3[i] = (char) (c ^ key);
        }
        String una = new String(chars3).intern();
        int delta3 = length3;
        // The third block feeds fragment4.
        fragment4 = una;

        char[] chars4 = ("").toCharArray();
        int length4 = chars4.length;
        for (int i = 0; (length4 = length4) > i; i++) {
            char c = chars4[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars4[i] = (char) (c ^ key);
        }
        String scoopy = new String(chars4).intern();
        int delta4 = length4;
        // The fourth block feeds fragment2.
        fragment2 = scoopy;

        char[] chars5 = ("").toCharArray();
        int length5 = chars5.length;
        for (int i = 0; (length5 = length5) > i; i++) {
            char c = chars5[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars5[i] = (char) (c ^ key);
        }
        String trio = new String(chars5).intern();
        int delta5 = length5;
        // The fifth block feeds fragment5.
        fragment5 = trio;
    }
}
