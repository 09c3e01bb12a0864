package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Matches the classes whose name, in slash separated form, matches.
 */
public class StringMatchTransactionMatcher extends StringMatchCriterion {

    public StringMatchTransactionMatcher(StringMatch classMatch) {
        super(new StringMatch(classMatch.getMatchType(), classMatch.getMatchPattern().replace('.', '/'),
                classMatch.isInverse()));
    }
}
