package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Class filter that matches the class name, or for a deep match the name of a super type, against a
 * {@link StringMatch}.
 */
public class StringMatchClassFilter extends ClassMatchFilter {

    public StringMatchClassFilter(StringMatch classMatch) {
        super(classMatch);
    }
}
