package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Matches the methods that the method filter accepts in the classes whose name matches.
 */
public class PrefixMatchRule extends ClassNameMatcher {

    public PrefixMatchRule(StringMatch classNameMatch, BaseMatcher methodFilter) {
        super(classNameMatch);
        addCondition(methodFilter);
    }
}
