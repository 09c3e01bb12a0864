package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;

/**
 * Work that the instrumentation service starts when it starts without transforming classes at once.
 */
public interface ServiceBootstrap {

    void configure(ConfigData config);

    void attach(CommandFileProcessor service);
}
