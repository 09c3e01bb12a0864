package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;

import java.util.Collections;
import java.util.List;

public class ConfigSnapshot {
    private final List<BackendDefinition> backendDefinitions;

    public ConfigSnapshot(List<BackendDefinition> backendDefinitions) {
        this.backendDefinitions = backendDefinitions != null
                ? Collections.unmodifiableList(backendDefinitions)
                : Collections.<BackendDefinition>emptyList();
    }

    public List<BackendDefinition> getBackendDefinitions() {
        return this.backendDefinitions;
    }

    public List<BackendDefinition> getDefinitions() {
        return this.backendDefinitions;
    }
}
