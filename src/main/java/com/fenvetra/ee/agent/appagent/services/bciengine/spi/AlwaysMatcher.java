/*
 * Matcher whose matches returns true for any class context and ignores its argument, and whose
 * instances are all equal to one another.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Matcher that always returns <code>true</code>
 */
public class AlwaysMatcher extends TransactionMatcher {

	public static int count = 0;

	
    private static final String text = "".intern();

	/**
	 * Create a new {@link AlwaysMatcher}
	 */
	public AlwaysMatcher() {
	}

	@Override
	public boolean matches(ClassContext clazz) {
		return (true);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof AlwaysMatcher)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
	   // Hashing the class name gives every instance one hash code, which keeps hashCode
	   // consistent with that instance-independent equals.
	   return AlwaysMatcher.class.getName().hashCode();
	}

	@Override
	public String toString() { return text; }
}
