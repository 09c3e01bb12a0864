/*
 * Matches a class when its package, taken from a slash-separated internal name, equals one of the
 * configured prefixes or lies below one at a '/' boundary. The prefixes are trimmed and stored in
 * a set once at construction. matches scans all of them on each call, and equals and hashCode
 * depend only on that set.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.HashSet;
import java.util.Set;

public class PackagePrefixFilter extends TransactionMatcher {
    private static final String strings;

    static {
        // The message for a null array is built at class load by XOR-ing each character with a
        // mask that cycles through five values.
        char[] chars = "".toCharArray();
        int length = chars.length;
        char[] buffer = chars;
        for (int index = 0; (length = length) > index; index++) {
            char[] target = buffer;
            int position = index;
            char c = target[position];
            int mask;
            switch (index % 5) {
                case 0: mask = 47; break;
                case 1: mask = 26; break;
                case 2: mask = 58; break;
                case 3: mask = 25; break;
                default: mask = 20; break;
            }
            target[position] = (char) (c ^ mask);
        }
        String text = new String(buffer).intern();
        int end = length;
        strings = text;
    }
    /**
     * Package used for a class name that has no slash.
     */
    private final static String emptyPrefix = ""; //$NON-NLS-1$

    private Set<String> prefixes;

    public PackagePrefixFilter(String[] filters) {
        super();
        if (filters == null)
            throw new IllegalArgumentException(strings);
        this.prefixes = new HashSet<String>();
        // Trimming makes " com/a " and "com/a" the same prefix; a null element throws
        // NullPointerException.
        for (int i = 0; i < filters.length; ++i)
            this.prefixes.add(filters[i].trim());
    }

    @Override
    public boolean matches(ClassContext cc) {
        String className = cc.getClassName();
        // Only the last slash separates the package from the simple name, so com/acme/util/Foo
        // gives com/acme/util.
        int slash = className.lastIndexOf('/');
        String classPackage = (slash==-1) ? emptyPrefix : className.substring(0, slash);
        for (String prefix : prefixes) {
            // The boundary check stops partial names from matching: prefix com/acme matches
            // com/acme and com/acme/util but not com/acmex. An empty prefix matches only classes
            // with no package, since every other package has a first character that is not '/'.
            if ((classPackage.startsWith(prefix)) &&
                (classPackage.length() == prefix.length() || 
                 (classPackage.length() > prefix.length() &&
                  classPackage.charAt(prefix.length()) == '/'))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PackagePrefixFilter))
            return false;
        PackagePrefixFilter other = (PackagePrefixFilter) o;
        if (other.prefixes.size() != this.prefixes.size())
            return false;
        for (String s : other.prefixes) {
            if (!this.prefixes.contains(s))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Starts from 17 and folds in each prefix as 37 * m + hash; an empty set gives 17.
        int m = 17;
        for (String s : this.prefixes)
            m = 37 * m + s.hashCode();
        return m;
    }
}
