/*
 * Inverts one TransactionMatcher: matches returns the opposite of the wrapped matcher's matches,
 * calling it directly rather than through evaluate. equals and hashCode tolerate a null condition,
 * but matches needs a non-null one.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class NotMatch extends TransactionMatcher {

    private final TransactionMatcher condition;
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
				_c ^= 43;
				break;
			case 1:
				_c ^= '-';
				break;
			case 2:
				_c ^= 80;
				break;
			case 3:
				_c ^= 37;
				break;
			default:
				_c ^= 's';
			}
			_tmp[_i] = _c;
		}
		_str = new String(_tmp).intern();}
		text = _str;
	}}

    public NotMatch(TransactionMatcher condition) {
        this.condition = condition;
    }

    @Override
    public boolean matches(ClassContext ctx) {
        return !condition.matches(ctx);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a plain NotMatch.
        if (o == null || getClass() != o.getClass()) return false;

        NotMatch notMatch = (NotMatch)o;

        if (condition != null ? !condition.equals(notMatch.condition) : notMatch.condition != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return (condition != null ? condition.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Puts the wrapped condition's text after the prefix held in text.
        return text + condition + (""); 
    }
}
