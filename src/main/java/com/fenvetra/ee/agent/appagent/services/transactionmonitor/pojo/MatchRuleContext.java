package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

/**
 * The custom match point definition that a POJO entry point binding carries: whether the method may
 * start a transaction and whether that transaction may be snapshotted.
 */
public class MatchRuleContext implements InterceptorHandler {
    private final CustomMatchPointDefinition definition;

    public MatchRuleContext(CustomMatchPointDefinition definition) {
        this.definition = definition;
    }

    public CustomMatchPointDefinition getDefinition() {
        return definition;
    }

    public boolean allowsTransaction() {
        return definition.isEnabled();
    }

    public boolean allowsSnapshot() {
        return definition.isEnabled() && !definition.isBackground();
    }

    @Override
    public String toString() {
        return "MatchRuleContext[" + definition.getName() + "]";
    }
}
