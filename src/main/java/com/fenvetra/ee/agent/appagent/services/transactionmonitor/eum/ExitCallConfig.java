package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.controller.api.dto.EUMInjectionRule;

/**
 * The EUM injection rule a binding was made for, kept on the binding for its interceptor.
 */
class ExitCallConfig {
    private final EUMInjectionRule rule;

    ExitCallConfig(EUMInjectionRule rule) {
        this.rule = rule;
    }

    @Override
    public String toString() {
        return String.valueOf(this.rule);
    }
}
