package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Class filter that matches the class name against a {@link StringMatch}.
 */
public class ClassNameMatchFilter extends ClassMatchFilter {

    public ClassNameMatchFilter(StringMatch classMatch) {
        super(classMatch);
    }
}
