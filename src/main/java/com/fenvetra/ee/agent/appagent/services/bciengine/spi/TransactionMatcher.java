package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Base class for matchers that are evaluated against a {@link ClassContext}
 * during class transformation.
 */
public abstract class TransactionMatcher extends Expression {
	
	/**
	 * Description returned by {@link #describe()}.
	 */
	private static final String description = "".intern();
	
	public abstract boolean matches(ClassContext clazz);
	
	/**
	 * Evaluates {@link #matches(ClassContext)} and reports the result.
	 */
	public boolean evaluate(ClassContext clazz) {
		boolean matches = matches(clazz);
		this.recordResult(matches, this, clazz.getClassName());
		return matches;
	}

	@Override
	public abstract int hashCode();

	@Override
	public abstract boolean equals(Object o);
	
	@Override
	protected String describe() {
		return description;
	}
}
