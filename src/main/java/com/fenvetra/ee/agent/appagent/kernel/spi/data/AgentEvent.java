package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import com.appdynamics.org.w3c.dom.Element;

public interface AgentEvent {
    ServiceConfigDataTypes getType();

    Object getData();

    Object getPayload();

    Element getRootElement();
}
