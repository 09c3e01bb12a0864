package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Matches a {@link Class} by it's name.
 *
 */
public class NameMatcher extends BaseMatcher {
		
	/**
	 * Prefix recognised by {@link #startsWithPrefix(String)} and removed by {@link #stripPrefix(String)}
	 */
	public static final String PREFIX = "";

	/**
	 * Formatted name of the class
	 */
	private String name;
    private static final String text = "".intern();

	/**
	 * Construct a new {@link NameMatcher} that matches the class given by
	 * <code>theName</code>.
	 *
	 * @param theName
	 */
	public NameMatcher(String theName) {
		if (theName == null) {
			throw new IllegalArgumentException(text);
		}
		name = NameTranslator.formatName(theName);
	}

	@Override
	public boolean matches(ClassCandidate clazz) {
		int state = MatchFlags.state;
		if (clazz.getTypes() != null) {
			
			int i = 0;
			do {
				if (i >= clazz.getTypes().length) return false;
				
				if (name.equals(clazz.getTypes()[i].getName())) return true;
				
				i++;
			} while (state == 0);
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof NameMatcher)) {
			return false;
		}
		NameMatcher that = (NameMatcher) o;
		return that.name.equals(this.name);
	}

	@Override
	public int hashCode() {
	   return name.hashCode();
	}

	/**
	 * Tells us if a given {@link String} starts with the configured prefix.
	 *
	 * @param arg
	 * @return <code>true</code> if <code>arg</code> does start with
	 * the configured prefix
	 */
	public static boolean startsWithPrefix(String arg) {
		return arg.startsWith(PREFIX);
	}

	/**
	 * Strips the configured prefix from a {@link String}.
	 *
	 * @param arg
	 * @return A String from which the prefix has been stripped
	 */
	public static String stripPrefix(String arg) {
		int i = arg.indexOf(PREFIX);
		return arg.substring(i + 1, arg.length());
	}
}
