package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.ComponentId;

import java.util.Collections;
import java.util.Map;

public class BackendRef implements BackendInfo {
    private final ComponentId id;
    private final ComponentId componentId;
    private final ComponentId aliasId;

    public BackendRef(ComponentId aliasId) {
        this.id = null;
        this.componentId = aliasId;
        this.aliasId = aliasId;
    }

    public BackendRef(ComponentId id, ComponentId componentId) {
        this.id = id;
        this.componentId = componentId;
        this.aliasId = null;
    }

    public ComponentId getId() {
        return this.id;
    }

    public ComponentId getComponentId() {
        return this.componentId;
    }

    public ComponentId getAliasId() {
        return this.aliasId;
    }

    public String getName() {
        return this.id != null ? String.valueOf(this.id) : null;
    }

    public String getResolvedName() {
        return this.componentId != null ? String.valueOf(this.componentId) : null;
    }

    public String getComponentName() {
        return getResolvedName();
    }

    public String getComponent() {
        return getResolvedName();
    }

    public String getAlias() {
        return this.aliasId != null ? String.valueOf(this.aliasId) : null;
    }

    public Map<String, String> getDetails() {
        return Collections.emptyMap();
    }

    public boolean isForeign() {
        return this.id != null && this.componentId != null && !this.id.equals(this.componentId);
    }

    @Override
    public String toString() {
        return "BackendRef[id=" + this.id + ", component=" + this.componentId + ", alias=" + this.aliasId + "]";
    }
}
