package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;

/**
 * Applies the registered rules to the classes that were loaded before the transformer was registered.
 */
public class RetransformBootstrap implements ServiceBootstrap {

    private ConfigData config;

    public void configure(ConfigData config) {
        this.config = config;
    }

    public void attach(CommandFileProcessor service) {
        service.retransformLoadedClasses();
    }

    @Override
    public String toString() {
        return RetransformBootstrap.class.getSimpleName() + (config == null ? "" : " " + config.getProperties());
    }
}
