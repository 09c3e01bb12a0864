/*
 * A class matcher that accepts a class unless its name starts with one of the excluded prefixes.
 * The set is seeded in the constructor with one default prefix, decoded when the class loads.
 * matches passes the class context's name to isAllowedName. All instances are equal and share one
 * hash code, so a set of matchers keeps at most one of them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class ExcludedPrefixFilter extends ClassMatcher {
   private final Set<String> excludedPrefixes;
	final TransactionMonitorService4 owner;
	private static final String defaultPrefix;

	ExcludedPrefixFilter(final TransactionMonitorService4 owner) {
		this.excludedPrefixes = new HashSet<String>();
		this.owner = owner;
		this.excludedPrefixes.add(ExcludedPrefixFilter.defaultPrefix);
	}

	@Override
	public boolean matches(final ClassContext classContext) {
		return this.isAllowedName(classContext.getClassName());
	}

	public boolean isAllowedName(final String className) {
		// The state is read once; when it is nonzero the loop stops after the first prefix is
		// checked, which changes nothing while the set holds only the default prefix.
		final int state = EntryPointSource.state;
		final Iterator<String> iterator = this.excludedPrefixes.iterator();
		while (iterator.hasNext()) {
			if (className.startsWith(iterator.next())) {
				return false;
			}
			if (state != 0) {
				break;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// The hash depends only on the class, which keeps it consistent with equals, since equals
		// ignores owner and the prefix set.
		return ExcludedPrefixFilter.class.hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		return o != null && o instanceof ExcludedPrefixFilter;
	}

	// Decodes the excluded prefix with a five-character rolling xor key.
	static {
		final char[] array = "".toCharArray();
		for (int i = 0; i < array.length; i++) {
			char c4;
			switch (i % 5) {
				case 0: {
					c4 = 'w';
					break;
				}
				case 1: {
					c4 = '\r';
					break;
				}
				case 2: {
					c4 = 'D';
					break;
				}
				case 3: {
					c4 = '\u007f';
					break;
				}
				default: {
					c4 = '\u0016';
					break;
				}
			}
			array[i] = (char)(array[i] ^ c4);
		}
		defaultPrefix = new String(array).intern();
	}
}
