/*
 * Matches a class context whose class name satisfies a StringMatch pattern; matchers are equal
 * when their patterns are equal, and the hash is derived from the pattern.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class StringMatchMatcher extends TransactionMatcher {
	
    private StringMatch pattern;
    private static final String text = "".intern();

	/**
	 * Construct a new {@link StringMatchMatcher} that matches the given pattern
	 *
	 * @param thePattern
	 */
	public StringMatchMatcher(StringMatch thePattern) {
		pattern = thePattern;
	}

	@Override
	public boolean matches(ClassContext clazz) {
		return pattern.matchString(clazz.getClassName());
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof StringMatchMatcher)) {
			return false;
		}
		StringMatchMatcher that = (StringMatchMatcher) o;
		return that.pattern.equals(this.pattern);
	}

	@Override
	public int hashCode() {
		// The hash works out to 37*17 plus the pattern's hash, that is 629 + pattern.hashCode().
		int result = 17;
        result = 37 * result + pattern.hashCode();;
	   return result;
	}

    @Override
    public String toString() { return text + pattern; }
}
