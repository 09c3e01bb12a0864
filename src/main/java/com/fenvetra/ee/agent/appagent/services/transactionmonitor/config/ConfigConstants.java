package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.fenvetra.ee.util.XmlUtils;

public class ConfigConstants {
    public static int controlFlag;

    private final Element rootElement;

    public ConfigConstants(Element rootElement) {
        this.rootElement = rootElement;
    }

    public Element getElement(String name) {
        return this.rootElement == null ? null : XmlUtils.getChildElement((Node) this.rootElement, name);
    }
}
