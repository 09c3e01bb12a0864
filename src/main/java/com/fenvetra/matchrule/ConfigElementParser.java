package com.fenvetra.matchrule;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public final class ConfigElementParser {
    private ConfigElementParser() {
    }

    public static StringMatch parse(Element element) {
        return StringMatchParser.parse(element);
    }
}
