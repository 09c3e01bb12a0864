package com.fenvetra.matchrule;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

public interface EntryPointDetector {
    String getType();

    String getRuleElementName();

    IMatchPointRule parseRule(Element ruleElem);
}
