/*
 * Holds a mutable enabled flag, true by default, and a name, and prints both in toString() between
 * three labels computed once at class initialization.
 */
package com.fenvetra.ee.agent.util.reflect;

public class ReflectSettings {

    private boolean enabled=true;
    private String name = "";

    private static final String[] labels = new String[]{
        decodeString(
            "".toCharArray())
        ,
        decodeString(
            "".toCharArray())
        ,
        decodeString(
            "".toCharArray())
    };

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    /**
     * No null check is made; a null name prints as the text null in toString(), as
     * StringBuilder.append does for a null String.
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString()
    {
        // Labels are appended out of index order: label 1, then label 0, then the flag, then label
        // 2 before the name.
        StringBuilder buff = new StringBuilder(labels[1]).append(labels[0]).append(enabled);
        buff.append(labels[2]).append(name).append('\'');
        buff.append('}');

        return buff.toString();
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(char[] chars)
    {
        final int length = chars.length;
        // Each character is XORed in place with one of five keys picked by i % 5, and the interned
        // result lets equal labels share one instance.
        for (int i = 0; length > i; i++) {
            final char c = chars[i];
            final char xor;
            switch (i % 5) {
                case 0:
                    xor = 'f';
                    break;
                case 1:
                    xor = ',';
                    break;
                case 2:
                    xor = '<';
                    break;
                case 3:
                    xor = '\\';
                    break;
                default:
                    xor = '\u0012';
                    break;
            }
            chars[i] = (char) (c^xor);
        }
        return new String(chars).intern();
    }
}
