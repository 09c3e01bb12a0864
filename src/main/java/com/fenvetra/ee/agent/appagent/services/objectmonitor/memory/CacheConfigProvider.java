package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;

/**
 * The handler of a custom cache rule's binding: the cache configuration that the rule's interceptor applies.
 */
public class CacheConfigProvider implements InterceptorHandler {

    private final String identifyingName;
    private final String kind;
    private final long configId;
    private final CustomCacheConfiguration configuration;

    public CacheConfigProvider(String identifyingName, String kind, long configId, CustomCacheConfiguration configuration) {
        this.identifyingName = identifyingName;
        this.kind = kind;
        this.configId = configId;
        this.configuration = configuration;
    }

    public CustomCacheConfiguration getCacheConfiguration() {
        return configuration;
    }

    @Override
    public String toString() {
        return kind + " " + identifyingName + " #" + configId;
    }
}
