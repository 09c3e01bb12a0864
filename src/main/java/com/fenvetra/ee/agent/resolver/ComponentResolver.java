package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.controller.api.constants.AgentType;

public class ComponentResolver {
    public static final int FLAG_COMPONENT_NAME_GENERATED = 1;
    public static final int FLAG_SELF_SERVICE = 2;
    public static final int FLAG_DEBUG = 4;

    private final String applicationName;
    private volatile String componentName;
    private volatile String nodeName;
    private final boolean selfService;
    private final boolean componentNameGenerated;
    private final boolean debug;
    private final AgentType agentType;
    private volatile ResolverState resolverState;

    public ComponentResolver(String applicationName, String componentName, String nodeName, boolean selfService) {
        this(applicationName, componentName, nodeName, selfService, false, false, AgentType.APP_AGENT, null);
    }

    public ComponentResolver(String applicationName, String componentName, String nodeName, boolean selfService,
                             boolean componentNameGenerated, boolean debug, AgentType agentType,
                             ResolverState resolverState) {
        this.applicationName = applicationName;
        this.componentName = componentName;
        this.nodeName = nodeName;
        this.selfService = selfService;
        this.componentNameGenerated = componentNameGenerated;
        this.debug = debug;
        this.agentType = agentType;
        this.resolverState = resolverState;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public boolean isSelfService() {
        return selfService;
    }

    public boolean isComponentNameGenerated() {
        return componentNameGenerated;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isAgentType(AgentType type) {
        return agentType == type;
    }

    public int getFlags() {
        int flags = 0;
        if (componentNameGenerated) {
            flags |= FLAG_COMPONENT_NAME_GENERATED;
        }
        if (selfService) {
            flags |= FLAG_SELF_SERVICE;
        }
        if (debug) {
            flags |= FLAG_DEBUG;
        }
        return flags;
    }

    public ResolverState getResolverState() {
        return resolverState;
    }

    public void setResolverState(ResolverState resolverState) {
        this.resolverState = resolverState;
    }
}
