/*
 * Combines two method filters so that a candidate matches when either one does. Both are required
 * at construction. Equality ignores the order of the two operands, while the hash code folds them
 * in order.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class OrFilter extends BaseMatcher {
    
    private static final String strings;

    static {
        // The message for a missing operand is built at class load by XOR-ing each character with
        // a mask that cycles through five values.
        char[] chars = "".toCharArray();
        int length = chars.length;
        char[] buffer = chars;
        for (int index = 0; (length = length) > index; index++) {
            char[] target = buffer;
            int position = index;
            char c = target[position];
            int mask;
            switch (index % 5) {
                case 0: mask = 33; break;
                case 1: mask = 117; break;
                case 2: mask = 38; break;
                case 3: mask = 102; break;
                default: mask = 46; break;
            }
            target[position] = (char) (c ^ mask);
        }
        String text = new String(buffer).intern();
        int end = length;
        strings = text;
    }
    private BaseMatcher first;
    private BaseMatcher second;

    public OrFilter(BaseMatcher first, BaseMatcher second) {
        // Requiring both operands means matches never has to handle null.
        if (first == null || second == null)
            throw new IllegalArgumentException(strings);
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean matches(ClassCandidate cc) {
        // Short-circuits, so the second filter runs only when the first one fails.
        return this.first.matches(cc) || this.second.matches(cc);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof OrFilter))
            return false;
        OrFilter f = (OrFilter) o;
        // Either pairing counts, so OrFilter(a, b) equals OrFilter(b, a).
        return (f.first.equals(this.first) && f.second.equals(this.second)) ||
               (f.first.equals(this.second) && f.second.equals(this.first));
    }

    @Override
    public int hashCode() {
        int m = 17;
        // Folds first, then second, from the seed 17, giving 37 * (37 * 17 + h1) + h2.
        m = 37 * m + this.first.hashCode();
        m = 37 * m + this.second.hashCode();
        return m;
    }
}
