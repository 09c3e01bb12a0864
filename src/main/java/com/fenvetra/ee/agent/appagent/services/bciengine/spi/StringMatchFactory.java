package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Builds the method filters and name parts that string matches stand for.
 */
public final class StringMatchFactory {

    private StringMatchFactory() {
    }

    public static BaseMatcher forMethodName(StringMatch methodNameMatch) {
        return new MatchFlags(methodNameMatch);
    }

    public static void appendTo(StringBuffer result, String text, String marker) {
        result.append(text).append(marker);
    }
}
