package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

import java.util.Set;

/**
 * Answers the questions about classes that the services ask the instrumentation service.
 */
public class AgentHelper {

    private final InstrumentationContext service;

    public AgentHelper(InstrumentationContext service) {
        this.service = service;
    }

    public boolean isLoaded(String className) {
        Set<Class> classes = service.getLoadedClasses(className);
        return classes != null && !classes.isEmpty();
    }
}
