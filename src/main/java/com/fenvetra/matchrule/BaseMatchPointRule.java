package com.fenvetra.matchrule;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.CookieMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ParameterMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

import java.util.List;

public class BaseMatchPointRule implements EntryPointDetector {
    static final String RULE_TYPE = "servlet";
    static final String RULE_ELEMENT = "match-rule";
    static final String URI = "uri";
    static final String HTTP_METHOD = "http-method";
    static final String HOST = "host";
    static final String PORT = "port";
    static final String HOST_IP = "host-ip";
    static final String PARAMETER = "parameter";
    static final String HEADER = "header";
    static final String COOKIE = "cookie";
    static final String CLASS_NAME = "class-name";
    static final String SERVLET_NAME = "servlet-name";
    static final String CUSTOM_CRITERIA = "custom-criteria";
    static final String MATCH_TYPE = "match-type";
    static final String NAME = "name";
    static final String VALUE = "value";

    protected ServletMatchRule matchRule;

    public BaseMatchPointRule() {
        this.matchRule = createRule();
    }

    public String getType() {
        return RULE_TYPE;
    }

    public String getRuleElementName() {
        return RULE_ELEMENT;
    }

    public IMatchPointRule parseRule(Element ruleElem) {
        this.matchRule = createRule();
        RuleXmlHelper.populateRule(ruleElem, this.matchRule);
        return buildRule(ruleElem);
    }

    protected ServletMatchRule createRule() {
        return new ServletMatchRule();
    }

    public ServletMatchRule buildRule(Element ruleElem) {
        readUri(ruleElem);
        readHttpMethod(ruleElem);
        readHost(ruleElem);
        readPort(ruleElem);
        readParameters(ruleElem);
        readHeaders(ruleElem);
        readCookies(ruleElem);
        readHostIp(ruleElem);
        readClassName(ruleElem);
        readServletName(ruleElem);
        readCustomCriteria(ruleElem);
        return this.matchRule;
    }

    protected void readUri(Element ruleElem) {
        this.matchRule.setUri(readMatch(ruleElem, URI));
    }

    protected void readHttpMethod(Element ruleElem) {
        Element method = RuleXmlHelper.getChildElement(ruleElem, HTTP_METHOD);
        if (method != null) {
            String text = method.getTextContent().trim();
            if (text.length() > 0) {
                this.matchRule.setHttpMethod(ServletMatchRule.HttpMethod.valueOf(text.toUpperCase()));
            }
        }
    }

    protected void readHost(Element ruleElem) {
        this.matchRule.setHost(readMatch(ruleElem, HOST));
    }

    protected void readPort(Element ruleElem) {
        this.matchRule.setPort(readMatch(ruleElem, PORT));
    }

    protected void readHostIp(Element ruleElem) {
        this.matchRule.setHostIp(readMatch(ruleElem, HOST_IP));
    }

    protected void readClassName(Element ruleElem) {
        this.matchRule.setClassName(readMatch(ruleElem, CLASS_NAME));
    }

    protected void readServletName(Element ruleElem) {
        this.matchRule.setServletName(readMatch(ruleElem, SERVLET_NAME));
    }

    protected void readParameters(Element ruleElem) {
        this.matchRule.setParameters(readParameterMatches(ruleElem, PARAMETER));
    }

    protected void readHeaders(Element ruleElem) {
        this.matchRule.setHeaders(readParameterMatches(ruleElem, HEADER));
    }

    protected void readCookies(Element ruleElem) {
        List<Element> elements = RuleXmlHelper.getChildElements(ruleElem, COOKIE);
        if (elements.isEmpty()) {
            return;
        }
        CookieMatchData[] cookies = new CookieMatchData[elements.size()];
        for (int i = 0; i < cookies.length; i++) {
            Element e = elements.get(i);
            cookies[i] = new CookieMatchData(readParameterMatchType(e), readMatch(e, NAME), readMatch(e, VALUE));
        }
        this.matchRule.setCookies(cookies);
    }

    protected void readCustomCriteria(Element ruleElem) {
        Element custom = RuleXmlHelper.getChildElement(ruleElem, CUSTOM_CRITERIA);
        if (custom != null) {
            this.matchRule.setRuleProperties(RuleXmlHelper.readProperties(custom));
        }
    }

    private static StringMatch readMatch(Element parent, String name) {
        return StringMatchParser.parse(RuleXmlHelper.getChildElement(parent, name));
    }

    private static HTTPParameterMatchData[] readParameterMatches(Element ruleElem, String name) {
        List<Element> elements = RuleXmlHelper.getChildElements(ruleElem, name);
        if (elements.isEmpty()) {
            return null;
        }
        HTTPParameterMatchData[] result = new HTTPParameterMatchData[elements.size()];
        for (int i = 0; i < result.length; i++) {
            Element e = elements.get(i);
            result[i] = new HTTPParameterMatchData(readParameterMatchType(e), readMatch(e, NAME), readMatch(e, VALUE));
        }
        return result;
    }

    private static ParameterMatchType readParameterMatchType(Element e) {
        String type = e.getAttribute(MATCH_TYPE).trim();
        return type.length() == 0 ? ParameterMatchType.CHECK_FOR_EXISTENCE : ParameterMatchType.valueOf(type.toUpperCase());
    }
}
