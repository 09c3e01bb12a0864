package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.appdynamics.org.w3c.dom.Element;

class ElementHolder extends AgentEventData {
    ElementHolder(Element element) {
        load(element);
    }
}
