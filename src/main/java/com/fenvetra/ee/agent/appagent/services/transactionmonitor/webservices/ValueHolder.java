/*
 * Mutable holder for one string value. Its toString prefixes the value with a fixed text built
 * once in the static initializer. The value may be null, in which case toString shows the text
 * null after the prefix.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

public class ValueHolder {
    private static final String prefix;
    private String value;

    static {
        // Each character is XORed with the key at its index modulo 5 (13, 12, 5, 8, 40) before the
        // result is interned as the prefix.
        char[] chars = "".toCharArray();
        int len = chars.length;
        for ( int i = 0; len > i; ++i ) {
            char xn = chars[i];
            int xi;
            switch (i % 5) {
                case 0:
                    xi = 13;
                    break;
                case 1:
                    xi = 12;
                    break;
                case 2:
                    xi = 5;
                    break;
                case 3:
                    xi = 8;
                    break;
                default:
                    xi = 40;
                    break;
            }
            chars[i] = (char) (xn ^ xi);
        }
        prefix = new String(chars).intern();
    }

    public ValueHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // String concatenation turns a null value into the text null instead of throwing.
        return prefix + value + "";
    }
}
