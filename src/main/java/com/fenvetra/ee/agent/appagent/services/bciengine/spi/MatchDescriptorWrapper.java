/*
 * Adapts either an InstrumentationRule or a TransactionInterceptor to the BaseMatcher type. Each
 * constructor sets exactly one of the two and refuses null. matches delegates to the rule when one
 * is present; otherwise it builds a TransactionInterceptor from the candidate's name and
 * descriptor and compares it with the stored one using equals. equals, hashCode and toString make
 * the same rule-first choice.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Wraps a TransactionInterceptor in a BaseMatcher inteface
 */
public class MatchDescriptorWrapper extends BaseMatcher {

    private TransactionInterceptor descriptor;
    private InstrumentationRule rule;
    /**
     * Index 1 is the message for a null argument, index 0 the prefix toString writes before the
     * wrapped object.
     */
    private static final String[] strings;
	static {
	{
		String[] _str = new String[2];
		{char[] _tmp = "".toCharArray();
		int _limit = (_tmp.length);
		int _i = 0;
		for (char _c; _limit > _i; _i++) {
			_c = _tmp[_i];
			switch (_i % 5) {
			case 0:
				_c ^= 96;
				break;
			case 1:
				_c ^= 48;
				break;
			case 2:
				_c ^= 119;
				break;
			case 3:
				_c ^= 89;
				break;
			default:
				_c ^= '\033';
			}
			_tmp[_i] = _c;
		}
		_str[0] = new String(_tmp).intern();}
		{char[] _tmp = "".toCharArray();
		int _limit = (_tmp.length);
		int _i = 0;
		for (char _c; _limit > _i; _i++) {
			_c = _tmp[_i];
			switch (_i % 5) {
			case 0:
				_c ^= 96;
				break;
			case 1:
				_c ^= 48;
				break;
			case 2:
				_c ^= 119;
				break;
			case 3:
				_c ^= 89;
				break;
			default:
				_c ^= '\033';
			}
			_tmp[_i] = _c;
		}
		_str[1] = new String(_tmp).intern();}
		strings = _str;
	}}

    public MatchDescriptorWrapper(TransactionInterceptor descriptor) {
        if (descriptor == null) {
            throw new IllegalArgumentException(strings[1]);
        }
        this.descriptor = descriptor;
    }

    /**
     * Wraps a rule that names the method by owner, name and parameter types.
     */
    public MatchDescriptorWrapper(InstrumentationRule rule) {
        if (rule == null) {
            throw new IllegalArgumentException(strings[1]);
        }
        this.rule = rule;
    }

    @Override
    public boolean matches(ClassCandidate candidate) {
        if (rule != null) {
            return rule.matches(candidate);
        }
        // A new TransactionInterceptor is built on each call, so the result depends on how
        // TransactionInterceptor.equals compares the two.
        TransactionInterceptor candidateDescriptor = new TransactionInterceptor(candidate.getName(), candidate.getDescriptor());
        return descriptor.equals(candidateDescriptor);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof MatchDescriptorWrapper)) {
            return false;
        }
        MatchDescriptorWrapper other = (MatchDescriptorWrapper)o;
        // When this wrapper has no rule, only descriptors are compared, so it never equals a
        // rule-based wrapper, whose descriptor is null.
        return rule != null ? rule.equals(other.rule) : other.descriptor != null && other.descriptor.equals(descriptor);
    }

    @Override
    public int hashCode() {
        return rule != null ? rule.hashCode() : descriptor.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(strings[0]);
        builder.append(rule != null ? rule : descriptor);
        return builder.toString();
    }

}
