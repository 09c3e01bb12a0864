package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Method filter that matches the method name against a {@link StringMatch}; constructors can be left out.
 */
public class MatchFlags extends BaseMatcher {

    public static volatile int state;

    private static final String CONSTRUCTOR_NAME = "<init>";

    private final StringMatch methodNameMatch;
    private final boolean includeConstructors;

    public MatchFlags(StringMatch methodNameMatch) {
        this(methodNameMatch, true);
    }

    public MatchFlags(StringMatch methodNameMatch, boolean includeConstructors) {
        if (methodNameMatch == null) {
            throw new IllegalArgumentException(MatchFlags.class.getSimpleName() + ": null method name match");
        }
        this.methodNameMatch = methodNameMatch;
        this.includeConstructors = includeConstructors;
    }

    @Override
    public boolean matches(ClassCandidate candidate) {
        if (!includeConstructors && CONSTRUCTOR_NAME.equals(candidate.getMethodName())) {
            return false;
        }
        return methodNameMatch.matchString(candidate.getMethodName());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MatchFlags)) {
            return false;
        }
        MatchFlags other = (MatchFlags) o;
        return other.includeConstructors == includeConstructors && other.methodNameMatch.equals(methodNameMatch);
    }

    @Override
    public int hashCode() {
        return 37 * methodNameMatch.hashCode() + (includeConstructors ? 1 : 0);
    }

    @Override
    public String toString() {
        return "method " + methodNameMatch.getMatchType() + ' ' + methodNameMatch.getMatchPattern();
    }
}
