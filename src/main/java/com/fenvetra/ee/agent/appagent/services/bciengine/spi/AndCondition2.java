/*
 * Combines two class filters with a logical AND. matches calls the left filter's evaluate, which
 * records its result, and calls the right one only when the left is true. matchesDeep
 * short-circuits the same way over matchesDeep. Both filters are fixed at construction and must be
 * non-null, which equals and hashCode rely on.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Matches only when both wrapped ClassFilters match; equality ignores
 * the order of the two filters.
 */

public class AndCondition2 extends ClassFilter {

    private ClassFilter left;
    private ClassFilter right;
    /**
     * Message for the IllegalArgumentException thrown when either filter is null. It is built once
     * in the static block by XOR-ing each character with a key chosen by its index modulo 5.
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
				_c ^= 121;
				break;
			case 1:
				_c ^= 21;
				break;
			case 2:
				_c ^= 65;
				break;
			case 3:
				_c ^= 121;
				break;
			default:
				_c ^= '\024';
			}
			_tmp[_i] = _c;
		}
		_str = new String(_tmp).intern();}
		text = _str;
	}}

    public AndCondition2(ClassFilter left, ClassFilter right) {
        if (left == null || right == null) {
            throw new IllegalArgumentException(text);
        }
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean matches(ClassContext cc, ClassContext2 ctx2) { 
        // Uses evaluate rather than matches so each side's result is recorded; when left is false,
        // right is never evaluated or recorded.
        return left.evaluate(cc, ctx2) && right.evaluate(cc, ctx2);
    }

    @Override
    public boolean matchesDeep(ClassContext cc, ClassContext2 ctx2) { 
        return left.matchesDeep(cc, ctx2) && right.matchesDeep(cc, ctx2);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof AndCondition2)) {
            return false;
        }
        AndCondition2 other = (AndCondition2)obj;
        return (other.left.equals(left) && other.right.equals(right)) ||
               (other.left.equals(right) && other.right.equals(left));
    }

    @Override
    public int hashCode() {
        boolean oldDebug = CallbackInterceptor.debug;
        int total = 17;
        // The two hash codes are added, so swapping left and right gives the same value and
        // hashCode agrees with the order-insensitive equals. For example, hashes 3 and 5 give
        // 37*17+8 = 637 either way.
        total = 37 * total + left.hashCode() + right.hashCode();
        if (AFastMethodInterceptor.debugMode) {
            CallbackInterceptor.debug = !oldDebug;
        }
        return total;
    }

}
