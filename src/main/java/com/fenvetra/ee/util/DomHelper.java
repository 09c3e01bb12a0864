package com.fenvetra.ee.util;

import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;

import java.util.List;
import java.util.Map;

public final class DomHelper {
    private DomHelper() {
    }

    public static Element getChildElement(Node parent, String name) {
        return XmlUtils.getChildElement(parent, name);
    }

    public static List<Element> getChildElements(Node parent, String name) {
        return XmlUtils.getChildElementsByName(parent, name);
    }

    public static Map<String, String> getAttributes(Element element) {
        return XmlUtils.getAttributeMap(element);
    }
}
