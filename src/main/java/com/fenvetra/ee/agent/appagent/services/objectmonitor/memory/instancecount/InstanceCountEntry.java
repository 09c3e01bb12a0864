package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchKey;

/**
 * The instrumentation that counts the instances of one class: its match key and interceptor binding.
 */
class InstanceCountEntry {

    private final MatchKey matchKey;
    private final InterceptorBinding interceptorBinding;

    InstanceCountEntry(InstanceCountManager manager, MatchKey matchKey, InterceptorBinding interceptorBinding) {
        this.matchKey = matchKey;
        this.interceptorBinding = interceptorBinding;
    }

    MatchKey getMatchKey() {
        return matchKey;
    }

    InterceptorBinding getInterceptorBinding() {
        return interceptorBinding;
    }
}
