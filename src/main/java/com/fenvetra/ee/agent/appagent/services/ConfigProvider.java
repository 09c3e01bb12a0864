package com.fenvetra.ee.agent.appagent.services;

/**
 * Creates the configuration handle of an interception.
 */
public interface ConfigProvider {

    CacheKey createHandler(HandlerSettings settings);

    String getName();
}
