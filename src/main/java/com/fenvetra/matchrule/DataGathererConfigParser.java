package com.fenvetra.matchrule;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

public final class DataGathererConfigParser {
    private DataGathererConfigParser() {
    }

    public static MethodInvocationDataGathererConfig parse(Element element) {
        return MethodDataGathererConfigParser.parse(element);
    }
}
