package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

/**
 * Configuration source backed by the agent's configuration channel.
 */
class ChannelConfigSource implements ConfigSource {

    private final IConfigurationChannel channel;

    ChannelConfigSource(IConfigurationChannel channel) {
        this.channel = channel;
    }

    public IConfigurationChannel getConfigurationChannel() {
        return channel;
    }
}
