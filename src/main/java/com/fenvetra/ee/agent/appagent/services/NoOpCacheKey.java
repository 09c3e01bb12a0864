package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;

/**
 * The handle given out while no configuration provider is set: it caches nothing.
 */
class NoOpCacheKey extends CacheKey {

    NoOpCacheKey(AgentConfigManagerAccess access) {
    }

    @Override
    public void put(ExitCallContext exitCall) {
    }

    @Override
    public void invalidate(boolean keepEnabled) {
        setEnabled(keepEnabled);
    }
}
