package com.fenvetra.ee.util;

import com.appdynamics.org.w3c.dom.Element;

public final class DomPrinter {
    private DomPrinter() {
    }

    public static String toXmlString(Element element) {
        return ElementNameUtil.toXmlString(element);
    }
}
