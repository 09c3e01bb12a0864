package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.ComponentId;

import java.util.Map;

public interface BackendInfo {
    ComponentId getId();

    ComponentId getComponentId();

    ComponentId getAliasId();

    String getName();

    String getResolvedName();

    String getComponentName();

    String getComponent();

    String getAlias();

    Map<String, String> getDetails();

    boolean isForeign();
}
