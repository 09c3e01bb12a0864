package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;

/**
 * A POJO data gatherer configuration as the handler of the match rule that instruments its method.
 */
public class PojoDataGatherer implements InterceptorHandler {
    private final POJODataGathererConfig config;

    public PojoDataGatherer(POJODataGathererConfig config) {
        this.config = config;
    }

    public POJODataGathererConfig getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return "PojoDataGatherer[" + config + "]";
    }
}
