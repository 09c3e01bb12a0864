package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.ComponentId;

import java.util.Collections;
import java.util.Map;

/**
 * A backend resolved to another application: the name of that application
 * and the id the backend was registered under.
 */
public class ResolvedBackendNamePair implements BackendInfo {
    private final String resolvedName;
    private final ComponentId aliasId;

    public ResolvedBackendNamePair(String resolvedName, ComponentId aliasId) {
        this.resolvedName = resolvedName;
        this.aliasId = aliasId;
    }

    public ComponentId getId() {
        return null;
    }

    public ComponentId getComponentId() {
        return this.aliasId;
    }

    public ComponentId getAliasId() {
        return this.aliasId;
    }

    public String getName() {
        return this.resolvedName;
    }

    public String getResolvedName() {
        return this.resolvedName;
    }

    public String getComponentName() {
        return this.resolvedName;
    }

    public String getComponent() {
        return this.resolvedName;
    }

    public String getAlias() {
        return this.aliasId != null ? String.valueOf(this.aliasId) : null;
    }

    public Map<String, String> getDetails() {
        return Collections.emptyMap();
    }

    public boolean isForeign() {
        return true;
    }

    @Override
    public String toString() {
        return "ResolvedBackendNamePair[" + this.resolvedName + ", " + this.aliasId + "]";
    }
}
