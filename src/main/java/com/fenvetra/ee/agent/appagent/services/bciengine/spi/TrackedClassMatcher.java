package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Matches, by name, a class whose loading the engine tracks.
 */
public class TrackedClassMatcher extends StringMatchCriterion {

    public TrackedClassMatcher(StringMatch classNameMatch) {
        super(new StringMatch(classNameMatch.getMatchType(), classNameMatch.getMatchPattern().replace('.', '/'),
                classNameMatch.isInverse()));
    }
}
