/*
 * Matches a class context only when its class name is exactly one of a fixed set of names. The
 * constructor copies the given array into a HashSet once, and each matches call is then a single
 * set lookup. Equality and hash code depend only on that set. toString prints the set between two
 * leading texts and a closing brace.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.HashSet;
import java.util.Set;

/**
 * Matches a list of class names.
 */
public class ClassNameFilter2 extends TransactionMatcher {
    private static final String[] strings;

    static {
        // All three entries are built the same way: each character of a literal is XOR-ed with a
        // mask that cycles through five values by position, and the result is interned. Entry 0 is
        // the message for a null name array, and entries 1 and 2 begin the toString output.
        String[] decoded = new String[3];
        char[] chars0 = "".toCharArray();
        int length0 = chars0.length;
        char[] buffer0 = chars0;
        for (int index0 = 0; (length0 = length0) > index0; index0++) {
            char[] target0 = buffer0;
            int position0 = index0;
            char c = target0[position0];
            int mask0;
            switch (index0 % 5) {
                case 0: mask0 = 13; break;
                case 1: mask0 = 107; break;
                case 2: mask0 = 57; break;
                case 3: mask0 = 24; break;
                default: mask0 = 123; break;
            }
            target0[position0] = (char) (c ^ mask0);
        }
        String text0 = new String(buffer0).intern();
        int end0 = length0;
        decoded[0] = text0;
        char[] chars1 = "".toCharArray();
        int length1 = chars1.length;
        char[] buffer1 = chars1;
        for (int index1 = 0; (length1 = length1) > index1; index1++) {
            char[] target1 = buffer1;
            int position1 = index1;
            char c = target1[position1];
            int mask1;
            switch (index1 % 5) {
                case 0: mask1 = 13; break;
                case 1: mask1 = 107; break;
                case 2: mask1 = 57; break;
                case 3: mask1 = 24; break;
                default: mask1 = 123; break;
            }
            target1[position1] = (char) (c ^ mask1);
        }
        String text1 = new String(buffer1).intern();
        int end1 = length1;
        decoded[1] = text1;
        char[] chars2 = "".toCharArray();
        int length2 = chars2.length;
        char[] buffer2 = chars2;
        for (int index2 = 0; (length2 = length2) > index2; index2++) {
            char[] target2 = buffer2;
            int position2 = index2;
            char c = target2[position2];
            int mask2;
            switch (index2 % 5) {
                case 0: mask2 = 13; break;
                case 1: mask2 = 107; break;
                case 2: mask2 = 57; break;
                case 3: mask2 = 24; break;
                default: mask2 = 123; break;
            }
            target2[position2] = (char) (c ^ mask2);
        }
        String text2 = new String(buffer2).intern();
        int end2 = length2;
        decoded[2] = text2;
        strings = decoded;
    }
    private Set<String> names;

    public ClassNameFilter2(String[] names) {
        super();
        // Only a null array is rejected; null elements are not checked and are stored as they are.
        if (names == null)
            throw new IllegalArgumentException(strings[0]);
        // The array is copied into a set, so later changes to the caller's array do not affect
        // matching, and duplicates collapse: {"A","A","B"} gives a set of size 2 that behaves like
        // {"A","B"}.
        this.names = new HashSet<String>();
        for (int i = 0; i < names.length; ++i)
            this.names.add(names[i]);
    }

    @Override
    public boolean matches(ClassContext cc) {
        // This is an exact, case-sensitive lookup of whatever form getClassName returns; no prefix
        // or wildcard matching happens here.
        return this.names.contains(cc.getClassName());
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ClassNameFilter2))
            return false;
        ClassNameFilter2 other = (ClassNameFilter2) o;
        // Equal sizes, plus every name of the other found in this set, means both sets hold the
        // same names, whatever order they were given in.
        if (other.names.size() != this.names.size())
            return false;
        for (String name : other.names) {
            if (!this.names.contains(name))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Starts from 17 and folds in each name as 37 * m + hash; an empty set gives 17.
        int m = 17;
        for (String s : this.names)
            m = 37 * m + s.hashCode();
        return m;
    }

    @Override
    public String toString() {
        // The output is strings[1], then strings[2], then the set's own text such as [A, B], then
        // a closing brace.
        StringBuilder sb = new StringBuilder();
        sb.append(strings[1]);
        sb.append(strings[2]).append(this.names);
        sb.append('}');
        String s = sb.toString();
        return s;
    }
}
