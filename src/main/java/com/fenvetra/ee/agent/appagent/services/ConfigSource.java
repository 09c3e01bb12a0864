package com.fenvetra.ee.agent.appagent.services;

/**
 * The agent's configuration as seen by a configuration provider.
 */
public interface ConfigSource extends HandlerSettings {
}
