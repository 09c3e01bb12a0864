package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Custom match point rule for the enterprise beans that implement a business interface whose name matches.
 */
public class EjbMethodMatchRule extends MethodMatchRule {

    public EjbMethodMatchRule(StringMatch classMatch) {
        super(new ClassInterfaceMatch(classMatch));
    }
}
