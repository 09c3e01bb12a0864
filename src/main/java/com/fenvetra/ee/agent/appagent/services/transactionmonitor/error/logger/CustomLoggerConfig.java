package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.controller.api.dto.CustomLoggerDefinition;

public class CustomLoggerConfig {
    private final CustomLoggerDefinition definition;

    public CustomLoggerConfig(CustomLoggerDefinition definition) {
        this.definition = definition;
    }

    public CustomLoggerDefinition getDefinition() {
        return this.definition;
    }

    @Override
    public String toString() {
        return String.valueOf(this.definition);
    }
}
