package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

/**
 * Identifies an agent started by the multi-agent manager by application, tier, node and controller. Its string
 * form, "application|component|node|host|port", parses back.
 */
public class AgentId {

    static final String SEPARATOR = "|";

    private final String applicationName;
    private final String componentName;
    private final String nodeName;
    private final String controllerHost;
    private final int controllerPort;

    public AgentId(String applicationName, String componentName, String nodeName, String controllerHost,
            int controllerPort, String keyStorePath, String keyPassword) {
        this.applicationName = applicationName;
        this.componentName = componentName;
        this.nodeName = nodeName;
        this.controllerHost = controllerHost;
        this.controllerPort = controllerPort;
    }

    public static AgentId fromString(String id) {
        String[] parts = id.split("\\|", -1);
        if (parts.length != 5) {
            throw new IllegalArgumentException("Not an agent id: " + id);
        }
        return new AgentId(parts[0], parts[1], parts[2], parts[3], Integer.parseInt(parts[4].trim()), null, null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AgentId && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return applicationName + SEPARATOR + componentName + SEPARATOR + nodeName + SEPARATOR + controllerHost
                + SEPARATOR + controllerPort;
    }
}
