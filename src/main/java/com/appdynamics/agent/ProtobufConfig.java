package com.appdynamics.agent;

import appdynamics.pb.EntryPointMatchCondition;
import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Writes the controller's match point settings into the transaction configuration of an agent.
 */
public final class ProtobufConfig {

    private ProtobufConfig() {
    }

    public static void applyMatchPointConfig(PHPAgentProtobufs.TransactionConfig.Builder builder, TransactionMatchPointConfig config) {
        builder.setEnabled(config.isEnabled());
        if (config.getEntryPointType() != null) {
            builder.setEntryPointType(config.getEntryPointType().name());
        }
        for (CustomMatchPointDefinition definition : config.getCustomMatchPointDefinitionsAsArrayList()) {
            if (definition.getMatchPointRule() == null || !definition.getMatchPointRule().isEnabled()) {
                continue;
            }
            EntryPointMatchCondition condition = MatchRuleConverter.toCondition(definition.getMatchPointRule());
            if (condition == null) {
                continue;
            }
            PHPAgentProtobufs.CustomMatchRule.Builder rule = PHPAgentProtobufs.CustomMatchRule.newBuilder().setCondition(condition);
            if (definition.getBusinessTransactionName() != null) {
                rule.setBtName(definition.getBusinessTransactionName());
            }
            builder.addCustomMatchRules(rule);
        }
    }
}
