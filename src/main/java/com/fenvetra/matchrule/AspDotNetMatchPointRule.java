/*
 * Builds the XML element for an ASP.NET match rule by delegating entirely to the base element
 * rule. It then flips the shared static AFastMethodInterceptor.toggleFlag when the
 * AspRuleStateHolder counter is nonzero, so the flag's value depends on earlier calls here and in
 * the other rule classes.
 */
package com.fenvetra.matchrule;

import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.asp.ASPDotNetMatchRule;
import com.fenvetra.ee.util.ElementNameUtil;

public class AspDotNetMatchPointRule extends BaseElementRule {
    private static final String aspRuleType = "".intern();

    @Override
    public String getType() {
        return aspRuleType;
    }

    @Override
    public Element buildElement(ElementNameUtil elementNameUtil, Element xmlDocumentFragment, IMatchPointRule matchRuleIntf) throws ParserConfigurationException {
        // The counter is read before the base build runs, so any change made during
        // super.buildElement does not affect this call's decision to flip.
        int count = AspRuleStateHolder.toggleCount;
        Element element = super.buildElement(elementNameUtil, xmlDocumentFragment, matchRuleIntf);
        // The cast throws ClassCastException if the rule passed in is not an ASPDotNetMatchRule.
        ASPDotNetMatchRule matchRule = (ASPDotNetMatchRule) matchRuleIntf;

        if (count != 0)
            AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;

        return element;
    }
}
