package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;


/**
 * Answers the questions about classes that the services ask the instrumentation service.
 */
public class AgentHelper {

    private final InstrumentationContext service;

    public AgentHelper(InstrumentationContext service) {
        this.service = service;
    }
}
