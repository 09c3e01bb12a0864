package com.fenvetra.matchrule;

import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.appdynamics.org.w3c.dom.NodeList;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

import java.util.ArrayList;
import java.util.List;

public final class RuleXmlHelper {
    static final String ENABLED = "enabled";
    static final String DISPLAY_NAME = "display-name";
    static final String PROPERTY = "property";
    static final String NAME = "name";
    static final String VALUE = "value";

    private RuleXmlHelper() {
    }

    public static void populateRule(Element ruleElem, IMatchPointRule rule) {
        if (ruleElem == null) {
            return;
        }
        String enabled = ruleElem.getAttribute(ENABLED);
        if (enabled.length() > 0) {
            rule.setEnabled(Boolean.parseBoolean(enabled.trim()));
        }
        String displayName = ruleElem.getAttribute(DISPLAY_NAME);
        if (displayName.length() > 0) {
            rule.setDisplayName(displayName);
        }
    }

    public static List<Element> getChildElements(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        if (parent == null) {
            return result;
        }
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                result.add((Element) child);
            }
        }
        return result;
    }

    public static Element getChildElement(Element parent, String name) {
        List<Element> children = getChildElements(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    public static NameValuePair[] readProperties(Element parent) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Element property : getChildElements(parent, PROPERTY)) {
            pairs.add(new NameValuePair(property.getAttribute(NAME), property.getAttribute(VALUE)));
        }
        return pairs.toArray(new NameValuePair[pairs.size()]);
    }
}
