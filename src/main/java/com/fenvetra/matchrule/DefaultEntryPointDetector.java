package com.fenvetra.matchrule;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchTypeParser;

import java.util.List;

public class DefaultEntryPointDetector implements EntryPointDetector {
    static final String RULE_TYPE = "pojo";
    static final String CLASS_MATCH = "class-name";
    static final String METHOD_MATCH = "method-name";
    static final String EXCLUDES = "excludes";
    static final String MATCH_CLASS_TYPE = "match-class-type";

    public String getType() {
        return RULE_TYPE;
    }

    public String getRuleElementName() {
        return BaseMatchPointRule.RULE_ELEMENT;
    }

    public IMatchPointRule parseRule(Element ruleElem) {
        POJOMatchRule rule = new POJOMatchRule();
        RuleXmlHelper.populateRule(ruleElem, rule);
        Element classElem = RuleXmlHelper.getChildElement(ruleElem, CLASS_MATCH);
        if (classElem != null) {
            rule.setMatchClassType(POJOMatchTypeParser.parse(classElem.getAttribute(MATCH_CLASS_TYPE)));
            rule.setClassMatch(StringMatchParser.parse(classElem));
        }
        List<Element> methods = RuleXmlHelper.getChildElements(ruleElem, METHOD_MATCH);
        StringMatch[] methodMatch = new StringMatch[methods.size()];
        for (int i = 0; i < methodMatch.length; i++) {
            methodMatch[i] = StringMatchParser.parse(methods.get(i));
        }
        rule.setMethodMatch(methodMatch);
        rule.setExcludes(StringMatchParser.parse(RuleXmlHelper.getChildElement(ruleElem, EXCLUDES)));
        rule.setRuleProperties(RuleXmlHelper.readProperties(RuleXmlHelper.getChildElement(ruleElem, BaseMatchPointRule.CUSTOM_CRITERIA)));
        return rule;
    }
}
