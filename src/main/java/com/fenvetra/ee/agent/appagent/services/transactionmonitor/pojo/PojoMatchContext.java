package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

/**
 * The handler of a bound POJO match point, with the switches that the binder set for it.
 */
public class PojoMatchContext extends CommandFileProcessor {

    private volatile boolean clusterEnabled;
    private volatile boolean agentLocalEnabled;

    public PojoMatchContext(CustomMatchPointDefinition definition) {
        super(definition);
    }

    public void setClusterEnabled(boolean clusterEnabled) {
        this.clusterEnabled = clusterEnabled;
    }

    public void setAgentLocalEnabled(boolean agentLocalEnabled) {
        this.agentLocalEnabled = agentLocalEnabled;
    }

    @Override
    public boolean isEntryPoint() {
        return super.isEntryPoint() && (!getDefinition().isLocalToAgent() || agentLocalEnabled);
    }
}
