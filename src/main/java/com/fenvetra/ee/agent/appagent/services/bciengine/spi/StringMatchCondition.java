package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Condition that the name of the class of the matched method matches a {@link StringMatch}.
 */
public class StringMatchCondition extends ClassNameCondition {

    public StringMatchCondition(StringMatch classMatch) {
        super(classMatch);
    }
}
