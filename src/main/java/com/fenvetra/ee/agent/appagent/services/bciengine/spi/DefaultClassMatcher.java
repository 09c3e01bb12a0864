package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Matches, by name, a class that the rules of the registry apply to by default.
 */
public class DefaultClassMatcher extends StringMatchCriterion {

    public DefaultClassMatcher(StringMatch classNameMatch) {
        super(new StringMatch(classNameMatch.getMatchType(), classNameMatch.getMatchPattern().replace('.', '/'),
                classNameMatch.isInverse()));
    }
}
