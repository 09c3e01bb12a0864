package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * The custom match point definition that a POJO identifier binding carries: whether the bound method is an
 * entry point, and how the transaction it starts is named.
 */
public class CommandFileProcessor extends MatchRuleContext {

    private volatile MethodInvocationDataGathererConfig nameExtractor;

    public CommandFileProcessor(CustomMatchPointDefinition definition) {
        super(definition);
    }

    public boolean shouldSkip() {
        return !getDefinition().isEnabled();
    }

    public boolean isEntryPoint() {
        return getDefinition().isEnabled();
    }

    public String getTransactionName() {
        String name = getDefinition().getBusinessTransactionName();
        return name != null ? name : getDefinition().getName();
    }

    public MethodInvocationDataGathererConfig getNameExtractor() {
        return nameExtractor;
    }
}
