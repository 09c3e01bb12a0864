/*
 * Combines two TransactionMatchers with a logical OR. Both must be non-null, and equals accepts
 * them in either order.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class OrMatch extends TransactionMatcher {

    private TransactionMatcher first;
    private TransactionMatcher second;
    /**
     * Message for the IllegalArgumentException thrown when either matcher is null, built once in
     * the static block.
     */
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
				_c ^= 127;
				break;
			case 1:
				_c ^= '"';
				break;
			case 2:
				_c ^= 109;
				break;
			case 3:
				_c ^= 6;
				break;
			default:
				_c ^= '>';
			}
			_tmp[_i] = _c;
		}
		_str = new String(_tmp).intern();}
		text = _str;
	}}

    public OrMatch(TransactionMatcher first, TransactionMatcher second) {
        if (first == null || second == null) {
            throw new IllegalArgumentException(text);
        }
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean matches(ClassContext ctx) {
        // Goes through evaluate, so the first result is recorded, and the second matcher is
        // evaluated and recorded only when the first is false.
        return first.evaluate(ctx) || second.evaluate(ctx);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof OrMatch)) {
            return false;
        }
        OrMatch other = (OrMatch)obj;
        return (other.first.equals(this.first) && other.second.equals(this.second)) ||
               (other.first.equals(this.second) && other.second.equals(this.first));
    }

    @Override
    public int hashCode() {
        int total = 17;
        total = 37 * total + this.first.hashCode();
        total = 37 * total + this.second.hashCode();
        return total;
    }

}
