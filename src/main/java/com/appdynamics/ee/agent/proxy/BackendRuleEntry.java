package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.BackendCfg.BackendRule;

class BackendRuleEntry {
    private final long id;
    private final BackendRule rule;

    BackendRuleEntry(long id, BackendRule rule) {
        this.id = id;
        this.rule = rule;
    }

    long getId() {
        return id;
    }

    BackendRule getRule() {
        return rule;
    }
}
