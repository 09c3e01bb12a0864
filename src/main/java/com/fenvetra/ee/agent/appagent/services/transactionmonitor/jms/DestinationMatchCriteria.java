/*
 * Pairs a destination value with a StringMatch rule. Matching and identity are kept apart: matches
 * tests a candidate only against the rule, while equals and hashCode use only value. As a result,
 * two criteria with the same value but different rules are equal. toString assembles labels
 * decoded at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class DestinationMatchCriteria {
    private String value;
    /**
     * Until setMatch is called, matches delegates to StringMatch.ALWAYS_MATCH.
     */
    private StringMatch match = StringMatch.ALWAYS_MATCH;

    public DestinationMatchCriteria(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setMatch(StringMatch match) {
        this.match = match;
    }

    public boolean matches(String sv) {
        // The stored value is not consulted; only the StringMatch decides the result.
        return match.matchString(sv);
    }

	private static final String[] decodedStrings;
	static {
		String[] tempDecodedStrings = new String[3];
		tempDecodedStrings[0] = xorDecrypt("".toCharArray());
		tempDecodedStrings[1] = xorDecrypt("".toCharArray());
		tempDecodedStrings[2] = xorDecrypt("".toCharArray());
		decodedStrings = tempDecodedStrings;
	}

	@Override
	public String toString() {
		// The flag is read before the text is built; when it is non-zero, each call flips the
		// shared static AFastMethodInterceptor.guardSwitch, so toString has a side effect.
		int guardFlag = AbstractExitCall.guardFlag;
		StringBuilder sb = new StringBuilder();
		sb.append(decodedStrings[0]);
		sb.append(decodedStrings[2]).append(value).append('\'');
		sb.append(decodedStrings[1]).append(match);
		sb.append('}');
		String result = sb.toString();
		if (guardFlag != 0)
			AFastMethodInterceptor.guardSwitch = !AFastMethodInterceptor.guardSwitch;
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (getClass() != o.getClass())
			return false;

		DestinationMatchCriteria that = (DestinationMatchCriteria) o;

		// Only value is compared and match is ignored, which keeps equals consistent with
		// hashCode.
		if (!value.equals(that.value)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	/**
	 * Each character is XORed in place with a key chosen by its index mod 5, cycling 25, 66, 116,
	 * 118, 65, and the result is interned.
	 */
	private static String xorDecrypt(char[] xorChar) {
		for (int i = 0, j = xorChar.length; i < j; i++) {
			switch (i % 5) {
			case 0:
				xorChar[i] ^= 25;
				break;
			case 1:
				xorChar[i] ^= 66;
				break;
			case 2:
				xorChar[i] ^= 116;
				break;
			case 3:
				xorChar[i] ^= 118;
				break;
			default:
				xorChar[i] ^= 65;
			}
		}
		return new String(xorChar).intern();
	}
}
