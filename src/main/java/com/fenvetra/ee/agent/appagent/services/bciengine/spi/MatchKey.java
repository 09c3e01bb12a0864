/*
 * Wraps a StringMatch for use as a key. The constructor builds a new StringMatch with the same
 * match type and a pattern passed through replace. equals and hashCode both work on that stored
 * copy, so two keys are equal exactly when their stored matchers are equal. toString puts a fixed
 * text in front of the matcher.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.ObjectHasher;

public class MatchKey {
    private final StringMatch matcher;
    private static final String strings;

    static {
        // The text for toString is built once at class load by XOR-ing each character with a mask
        // that cycles through five values.
        char[] chars = "".toCharArray();
        int length = chars.length;
        char[] buffer = chars;
        for (int index = 0; (length = length) > index; index++) {
            char[] target = buffer;
            int position = index;
            char c = target[position];
            int mask;
            switch (index % 5) {
                case 0: mask = 45; break;
                case 1: mask = 20; break;
                case 2: mask = 77; break;
                case 3: mask = 115; break;
                default: mask = 52; break;
            }
            target[position] = (char) (c ^ mask);
        }
        String text = new String(buffer).intern();
        int end = length;
        strings = text;
    }

    public MatchKey(StringMatch matcher) {
        // The key holds its own StringMatch instance, not the caller's; a null matcher or a null
        // pattern throws NullPointerException here.
        this.matcher =
                new StringMatch(matcher.getMatchType(),
                                matcher.getMatchPattern().replace("", "")); //$NON-NLS-1$
    }

    public StringMatch getMatcher() {
        return this.matcher;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MatchKey) {
            MatchKey mk = (MatchKey) o;
            return this.matcher.equals(mk.getMatcher());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash comes from ObjectHasher over the same matcher that equals compares.
        return ObjectHasher.hash(this.matcher);
    }

    @Override
    public String toString() {
        return strings + this.matcher;
    }
}
