/*
 * Tests a context's class name with a StringMatch fixed at construction, and delegates equality
 * and hashing to that StringMatch. The matcher is not checked for null, and matches, equals and
 * hashCode all dereference it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Matches the class name of the context against a StringMatch.
 */
public class StringMatchCriterion extends TransactionMatcher {

    private StringMatch matcher;
    private static final String text;
	static {
	{
		String _str = "";
		{char[] _tmp = _str.toCharArray();
		int _limit = (_tmp.length);
		int _i = 0;
		for (char _c; _limit > _i; _i++) {
			_c = _tmp[_i];
			switch (_i % 5) {
			case 0:
				_c ^= 85;
				break;
			case 1:
				_c ^= '\n';
				break;
			case 2:
				_c ^= 107;
				break;
			case 3:
				_c ^= 67;
				break;
			default:
				_c ^= '\022';
			}
			_tmp[_i] = _c;
		}
		_str = new String(_tmp).intern();}
		text = _str;
	}}

    public StringMatchCriterion(StringMatch matcher) {
        this.matcher = matcher;
    }

    @Override
    public boolean matches(ClassContext ctx) {
        // The class name is passed as the context returns it, with no dot-to-slash conversion, and
        // the StringMatch decides how it is compared.
        return matcher.matchString(ctx.getClassName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a plain StringMatchCriterion.
        if (o == null || getClass() != o.getClass()) return false;

        StringMatchCriterion that = (StringMatchCriterion)o;

        if (!matcher.equals(that.matcher)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return matcher.hashCode();
    }

    @Override
    public String toString() {
        // Puts the matcher's text after the prefix held in text.
        return text + matcher + ("");
    }

}
