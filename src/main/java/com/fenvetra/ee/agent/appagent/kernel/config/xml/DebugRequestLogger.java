package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugConfigEvent;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;

class DebugRequestLogger {

    static void log(ConfigRequest2 request, String label) {
        AgentDebugEventSender.getInstance().onEvent(new AgentDebugConfigEvent(label, request));
    }
}
