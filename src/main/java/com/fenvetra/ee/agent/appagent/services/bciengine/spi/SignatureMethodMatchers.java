package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Creates the method matchers that select methods by name and parameter types, in any class.
 */
public final class SignatureMethodMatchers {

    private SignatureMethodMatchers() {
    }

    public static MethodMatcher create(MethodDescriptor signature) {
        return new MethodMatcher(StringMatch.ALWAYS_MATCH, signature);
    }
}
