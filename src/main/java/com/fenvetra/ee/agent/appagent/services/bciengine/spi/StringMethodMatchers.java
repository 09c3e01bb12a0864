package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Creates the method matchers that select methods whose name matches, in any class.
 */
public final class StringMethodMatchers {

    private StringMethodMatchers() {
    }

    public static MethodMatcher create(StringMatch methodNameMatch) {
        return new MethodMatcher(StringMatch.ALWAYS_MATCH, methodNameMatch);
    }
}
