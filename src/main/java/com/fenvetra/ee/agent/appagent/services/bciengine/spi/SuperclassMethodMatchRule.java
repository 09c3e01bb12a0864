package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Custom match point rule for the classes that extend a class whose name matches.
 */
public class SuperclassMethodMatchRule extends MethodMatchRule {

    public SuperclassMethodMatchRule(StringMatch classMatch) {
        super(new ClassHierarchyMatch(classMatch));
    }
}
