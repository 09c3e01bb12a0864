/*
 * Holds a name and a flag saying whether the name should be shown wrapped by a format pattern.
 * toString always gives the bare name, while getDisplayName applies the pattern only when quoted
 * is true.
 */
package com.appdynamics.ee.agent.proxy;

public final class DisplayName {
    public final String name;
    public final boolean quoted;
    private static final String[] strings = new String[]{decode(""), decode("")};


    private DisplayName(String name, boolean quoted) {
        this.name = name;
        this.quoted = quoted;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Unquoted names come back unchanged. Quoted ones go through String.format with strings[1] as
     * the pattern, strings[0] as its first argument and the name as its second.
     */
    public String getDisplayName() {
        if (!this.quoted) {
            return this.name;
        } else {
            return String.format(strings[1], new Object[]{strings[0], this.name});
        }
    }

    /**
     * Turns each stored constant into its text by XORing every character in place with one of five
     * values chosen by index modulo 5, then interning the result.
     */
    private static String decode(String val) {
        char[] chars = val.toCharArray();

        char[] toret = chars;
        int max = chars.length;

        for (int i = 0; max > i; ++i) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (c ^ 117);
                    break;
                case 1:
                    chars[i] = (char) (c ^ 66);
                    break;
                case 2:
                    chars[i] = (char) (c ^ 47);
                    break;
                case 3:
                    chars[i] = (char) (c ^ 63);
                    break;
                default:
                    chars[i] = (char) (c ^ 67);
            }
        }

        return new String(toret).intern();
    }

    /**
     * The third argument is ignored; this package-private path simply delegates to the private
     * constructor.
     */
    DisplayName(String name, boolean quoted, DisplayNameAccess access) {
        this(name, quoted);
    }
}
