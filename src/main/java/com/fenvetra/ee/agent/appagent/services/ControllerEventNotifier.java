package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.bciengine.MethodRule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the instrumenters driven by configured method rules: keeps the rules by id and the registry of the
 * methods instrumented so far.
 */
abstract class ControllerEventNotifier {

    private final Map<Integer, MethodRule> rules = new ConcurrentHashMap<Integer, MethodRule>();
    private final ResultHandler context = new ResultHandler();

    protected MethodRule getRule(int ruleId) {
        MethodRule rule = rules.get(Integer.valueOf(ruleId));
        if (rule == null) {
            throw new IllegalArgumentException("No method rule " + ruleId);
        }
        return rule;
    }

    protected ResultHandler getContext() {
        return context;
    }
}
