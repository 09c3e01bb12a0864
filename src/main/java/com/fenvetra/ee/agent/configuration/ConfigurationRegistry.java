package com.fenvetra.ee.agent.configuration;

public class ConfigurationRegistry {

    public static void clear() {
        AgentConfiguration.reset();
    }
}
