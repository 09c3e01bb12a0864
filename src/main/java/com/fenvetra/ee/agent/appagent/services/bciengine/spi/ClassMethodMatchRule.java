package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Custom match point rule for the classes whose name matches.
 */
public class ClassMethodMatchRule extends MethodMatchRule {

    public ClassMethodMatchRule(StringMatch classMatch) {
        super(new ClassNameMatcher(classMatch));
    }
}
