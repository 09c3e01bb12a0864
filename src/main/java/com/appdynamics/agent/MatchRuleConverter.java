package com.appdynamics.agent;

import appdynamics.pb.EntryPointMatchCondition;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.nodeJS.web.NodeJSWebMatchRule;

/**
 * Writes a controller match rule of one kind into the match condition that agents evaluate.
 */
abstract class MatchRuleConverter<T extends IMatchPointRule> {
    MatchRuleConverter(Class<T> ruleType) {
    }

    abstract void applyRule(EntryPointMatchCondition.Builder condition, T rule);

    EntryPointMatchCondition convert(T rule) {
        EntryPointMatchCondition.Builder condition = EntryPointMatchCondition.newBuilder();
        applyRule(condition, rule);
        return condition.build();
    }

    /**
     * @return the condition for the rule, or null for a kind of rule that agents of other languages do not match
     */
    static EntryPointMatchCondition toCondition(IMatchPointRule rule) {
        if (rule instanceof NodeJSWebMatchRule) {
            return NodeJsWebMatchRuleConverter.INSTANCE.convert((NodeJSWebMatchRule) rule);
        }
        if (rule instanceof ServletMatchRule) {
            return ServletMatchRuleConverter.INSTANCE.convert((ServletMatchRule) rule);
        }
        return null;
    }
}
