package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

/**
 * What a configuration provider reads to create a handle.
 */
interface HandlerSettings {

    IConfigurationChannel getConfigurationChannel();
}
