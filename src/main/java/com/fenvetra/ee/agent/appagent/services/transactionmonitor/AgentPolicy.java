package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Choices the agent makes about how backends are named, set from its configuration.
 */
public class AgentPolicy {
    private volatile boolean useMetaDataUrl;

    public AgentPolicy() {
    }

    public boolean useMetaDataUrl() {
        return useMetaDataUrl;
    }

    public void setUseMetaDataUrl(boolean useMetaDataUrl) {
        this.useMetaDataUrl = useMetaDataUrl;
    }
}
