package com.fenvetra.matchrule;

import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.util.ElementNameUtil;

public abstract class BaseElementRule {
    public abstract String getType();

    public Element buildElement(ElementNameUtil elementNameUtil, Element xmlDocumentFragment, IMatchPointRule matchRule)
            throws ParserConfigurationException {
        Document document = xmlDocumentFragment.getOwnerDocument();
        Element element = document.createElement(BaseMatchPointRule.RULE_ELEMENT);
        element.setAttribute(RuleXmlHelper.ENABLED, String.valueOf(matchRule.isEnabled()));
        if (matchRule.getDisplayName() != null) {
            element.setAttribute(RuleXmlHelper.DISPLAY_NAME, matchRule.getDisplayName());
        }
        NameValuePair[] properties = matchRule.getRuleProperties();
        if (properties != null && properties.length > 0) {
            Element custom = document.createElement(BaseMatchPointRule.CUSTOM_CRITERIA);
            for (NameValuePair pair : properties) {
                Element property = document.createElement(RuleXmlHelper.PROPERTY);
                property.setAttribute(RuleXmlHelper.NAME, pair.getName());
                property.setAttribute(RuleXmlHelper.VALUE, pair.getValue());
                custom.appendChild(property);
            }
            element.appendChild(custom);
        }
        xmlDocumentFragment.appendChild(element);
        return element;
    }
}
