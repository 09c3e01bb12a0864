package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * The class loader of one agent instance, delegating to the loader of the class that started it.
 */
public class InstanceInfo extends AgentClassLoader {
    public InstanceInfo(Class<?> agentClass, AgentLogger logger) {
        super(agentClass.getClassLoader() != null ? agentClass.getClassLoader() : ClassLoader.getSystemClassLoader(),
                logger);
    }
}
