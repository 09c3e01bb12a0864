package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * The handler of a POJO entry point binding: where the entry point reads the identifier of the
 * work it starts a transaction for.
 */
public class PojoInterceptorHandler implements InterceptorHandler {
    private final MethodInvocationDataGathererConfig definition;

    public PojoInterceptorHandler(MethodInvocationDataGathererConfig definition) {
        this.definition = definition;
    }

    public MethodInvocationDataGathererConfig getDefinition() {
        return definition;
    }
}
