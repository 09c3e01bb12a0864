/*
 * Package-private holder whose toString returns one string, computed once in the static
 * initializer by XORing each char with keys 20, 112, 6, 99 and 45, cycled by index modulo 5. All
 * instances share the same interned value, and the class has no other state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

final class ScalaLabel {
    private final static String label;

    static {
        char[] charArray = "".toCharArray();
        int len = charArray.length;
        char[] result = charArray;
        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 45;
                    break;
            }
            result[i] = (char) (result[i] ^ key);
        }
        // Interned, so every instance's toString returns the same String object.
        label = (new String(result)).intern();
    }

    @Override
    public String toString() {
        return label;
    }
}
