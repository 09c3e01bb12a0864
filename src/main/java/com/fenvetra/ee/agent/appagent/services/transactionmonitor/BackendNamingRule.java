/*
 * Derives a name for a value from a backend identity option and otherwise passes the option's
 * properties straight through. The constructor scans the option's naming actions once and keeps a
 * regex, a list of group numbers and a separator, choosing each by comparing the action name with
 * the three strings built in the static initializer. createName returns the value unchanged unless
 * the value, pattern and groups are all present; in that case extractName matches the whole value
 * and joins the chosen capture groups with the separator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendNamingRule implements BackendNamingStrategy {

	BackendIdentityOption identity;
	Pattern pattern;
	private int[] groups;
	/**
	 * Defaults to EMPTY so the chosen groups are joined with nothing when no separator action is
	 * present.
	 */
	private String separator = EMPTY;

	public BackendNamingRule(BackendIdentityOption identity) {
		this.identity = identity;
		// Each matching action reassigns its field, so when an action name repeats, the last pair
		// wins.
		for (NameValuePair pair : this.identity.getNamingActions()) {
			if (pair.getName().equals(strings[2]))
				pattern = Pattern.compile(pair.getValue());
			if (pair.getName().equals(strings[1]))
				groups = StringUtils.splitToInts(pair.getValue());
			if (pair.getName().equals(strings[0])) {
				separator = pair.getValue();
			}
		}
	}

	public String getSeparator() {
		return separator;
	}

	public String getName() {
		return identity.getName();
	}

	public NameValuePair[] getNamingActions() {
		return identity.getNamingActions();
	}

	public NameValuePair[] getNamingOptions() {
		return identity.getNamingOptions();
	}

	public boolean isEnabled() {
		return identity.isEnabled();
	}

	public Pattern getPattern() {
		return pattern;
	}

	public int[] getGroups() {
		return groups;
	}

	public String getPropertyName() {
		return identity.getName();
	}

	public boolean isActive() {
		return identity.isEnabled();
	}

	public String createName(String value) {
		// A null value comes back as null, and an option with no pattern or group action leaves
		// every value as it was; when both are set, a value that does not match yields null rather
		// than the input.
		return value != null && pattern != null && groups != null ? extractName(value) : value;
	}

	public NameValuePair[] getArguments() {
		return identity.getNamingActions();
	}

	public NameValuePair[] getParameters() {
		return identity.getNamingOptions();
	}

	public String extractName(String transactionUrl) {
		for (int seed2 = RegexConfig.instanceCount;;) {
			Matcher matcher = pattern.matcher(transactionUrl);
			// matches() needs the whole input to fit the pattern, not just a substring of it.
			if (!matcher.matches()) {
				return null;
			}
			StringBuilder buff = new StringBuilder();
			// The separator goes only between groups, never after the last one; a group that did
			// not take part in the match appends the text "null", and a group number beyond the
			// pattern's count makes matcher.group throw IndexOutOfBoundsException.
			for (int i = 0; i < groups.length; i++) {
				buff.append(matcher.group(groups[i]));
				if (i < groups.length - 1)
					buff.append(separator);
				if (seed2 != 0) {
					break;
				}
			}
			return buff.toString();
		}
	}

	public static final String EMPTY = "";
	private static final String strings[];
	static {
		// Fills the three names the constructor compares against: index 0 selects the separator, 1
		// the group list and 2 the pattern; each is built by XORing every character with a mask
		// that repeats every five positions, then interning the result.
		String values[] = new String[3];
		char chars[] = "".toCharArray();
		int length = chars.length;
		short index = 0;
		char buffer[] = chars;
		do {
			if (length <= index) {
				String first = (new String(buffer)).intern();
				values[0] = first;
				chars = "".toCharArray();
				length = chars.length;
				index = 0;
				buffer = chars;
				break;
			}
			char ch = buffer[index];
			short key;
			switch (index % 5) {
			case 0:
				key = 90;
				break;

			case 1:
				key = 100;
				break;

			case 2:
				key = 60;
				break;

			case 3:
				key = 62;
				break;

			default:
				key = 125;
				break;
			}
			buffer[index] = (char) (ch ^ key);
			index++;
		} while (true);
		while (length > index) {
			char ch = buffer[index];
			short key;
			switch (index % 5) {
			case 0:
				key = 90;
				break;

			case 1:
				key = 100;
				break;

			case 2:
				key = 60;
				break;

			case 3:
				key = 62;
				break;

			default:
				key = 125;
				break;
			}
			buffer[index] = (char) (ch ^ key);
			index++;
		}
		String second = (new String(buffer)).intern();
		values[1] = second;
		chars = "".toCharArray();
		length = chars.length;
		index = 0;
		buffer = chars;
		while (length > index) {
			char ch = buffer[index];
			short key;
			switch (index % 5) {
			case 0:
				key = 90;
				break;

			case 1:
				key = 100;
				break;

			case 2:
				key = 60;
				break;

			case 3:
				key = 62;
				break;

			default:
				key = 125;
				break;
			}
			buffer[index] = (char) (ch ^ key);
			index++;
		}
		String third = (new String(buffer)).intern();
		values[2] = third;
		strings = values;
	}
}
