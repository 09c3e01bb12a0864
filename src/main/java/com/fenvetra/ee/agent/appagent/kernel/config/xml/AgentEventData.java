package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfigDataTypes;

class AgentEventData implements AgentEvent {
    private volatile Element element;

    void load(Element element) {
        this.element = element;
    }

    public ServiceConfigDataTypes getType() {
        return ServiceConfigDataTypes.XML;
    }

    public Object getData() {
        return element;
    }

    public Object getPayload() {
        return element;
    }

    public Element getRootElement() {
        return element;
    }
}
