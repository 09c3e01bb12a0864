package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Custom match point rule for the classes that implement an interface whose name matches.
 */
public class InterfaceMethodMatchRule extends MethodMatchRule {

    public InterfaceMethodMatchRule(StringMatch classMatch) {
        super(new ClassInterfaceMatch(classMatch));
    }
}
