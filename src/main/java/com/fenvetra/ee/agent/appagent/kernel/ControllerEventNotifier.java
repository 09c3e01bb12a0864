package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.spi.EventContext;

class ControllerEventNotifier extends AgentEventSender {
    ControllerEventNotifier(AgentEventData eventData, AgentKernelSpi kernel, EventContext eventContext) {
        super(eventData, kernel, eventContext);
    }
}
