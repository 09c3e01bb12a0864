/*
 * Matches a class candidate whose class name is in a set of names given to the constructor, which
 * getNames exposes and equals compares. The logger name and the toString prefix are produced at
 * class load by two private helpers that transform character arrays.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Set;

public class SetMatcher extends BaseMatcher {

    Set<String> names = null;
    final static Logger LOG = Logger.getLogger(decodeString(decodeChars("")));
    private static final String text = decodeString(decodeChars(""));

	/**
	 * Construct a new {@link SetMatcher} that matches the class names contained in
	 * <code>theNames</code>.
	 *
	 * @param theNames
	 */
	public SetMatcher(Set<String> theNames) {
		// The set reference is stored as given, so later changes the caller makes to it change
		// what matches.
		names = theNames;
	}

    public Set<String> getNames() {
        return names;
    }

    @Override
    public boolean matches(ClassCandidate clazz) {
        return names.contains(clazz.getClassName());
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof SetMatcher && ((SetMatcher) o).getNames().equals(names);

    }

    @Override
    public int hashCode() {
        return names.hashCode();
    }

    @Override
    public String toString() {
        return text + names + '}';
    }

	private static char[] decodeChars(String s) {
		char[] chars = s.toCharArray();
		// Only a one-character array is altered here, by XORing its single character.
		if (chars.length == 1)
			chars[0] ^= 19;
		return chars;
	}
	
	private static String decodeString(char[] chars) {
		// Each character is XORed in place with a key chosen by its index modulo 5, and the
		// resulting string is interned.
		for (int i = 0, n = chars.length; i < n; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 116;
					break;
				case 1:
					key = 62;
					break;
				case 2:
					key = 2;
					break;
				case 3:
					key = 73;
					break;
				default:
					key = 19;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return (new String(chars)).intern();
	}
}
