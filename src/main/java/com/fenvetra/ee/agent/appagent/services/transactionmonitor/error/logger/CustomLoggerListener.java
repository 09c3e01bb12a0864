package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.controller.api.dto.CustomLoggerDefinition;

/**
 * Binding data of a custom logger rule: hands the logger definition to each {@link CustomLoggerInterceptor}
 * binding the rule creates.
 */
public class CustomLoggerListener extends CustomLoggerConfig {

    public CustomLoggerListener(CustomLoggerDefinition definition) {
        super(definition);
    }
}
