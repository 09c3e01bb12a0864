package com.fenvetra.ee.util;

import com.appdynamics.org.w3c.dom.Element;

public final class DomPrinter {
    private DomPrinter() {
    }

    public static String toXmlString(Element element) {
        try {
            return ElementNameUtil.toXmlString(element);
        } catch (XmlConfigException e) {
            return ElementNameUtil.describe(element);
        }
    }
}
