/*
 * Conjunction of two transaction matchers held as left and right operands: a class context matches
 * only when both operands match, and two instances are equal when they hold equal operands in
 * either order.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A single {@link TransactionMatcher} that composes with other
 * {@link TransactionMatcher}.
 */
public class AndMatcher extends TransactionMatcher {

	private TransactionMatcher left;

	private TransactionMatcher right;
	
	private static final String[] messages = new String[] { "".intern(), "".intern(), "".intern() };

	/**
	 * Construct a new {@link AndMatcher} combining two other
	 * {@link TransactionMatcher}.
	 *
	 * @param l
	 * @param r
	 */
	public AndMatcher(TransactionMatcher l, TransactionMatcher r) {
		// Null operands are rejected up front because matches, equals and hashCode dereference
		// both without checks.
		if (l == null || r == null) {
			throw new IllegalArgumentException(messages[0]);
		}
		left = l;
		right = r;
	}

	@Override
	public boolean matches(ClassContext clazz) {
		// Short-circuit evaluation means that when left fails, right's evaluate is never called,
		// so no result is recorded for it.
		return left.evaluate(clazz) && right.evaluate(clazz);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof AndMatcher)) {
			return false;
		}
		AndMatcher that = (AndMatcher) o;
		return (that.left.equals(this.left) && that.right.equals(this.right))
				|| (that.left.equals(this.right) && that.right.equals(this.left));
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = (int) (37 * result + left.hashCode());
		result = (int) (37 * result + right.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return messages[2] + left + messages[1] + right + "";
	}
}
