package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The asynchronous transaction configurations the controller sent, by id; an update replaces them
 * all and a null update clears them.
 */
public class AsyncConfigStore {
    private final Map<Long, AsyncTransactionConfig> configs = new ConcurrentHashMap<Long, AsyncTransactionConfig>();
    private volatile InstrumentationContext context;

    public synchronized void update(Collection<AsyncTransactionConfig> configSet, InstrumentationContext context) {
        this.context = context;
        configs.clear();
        if (configSet != null) {
            for (AsyncTransactionConfig config : configSet) {
                if (config != null) {
                    configs.put(Long.valueOf(config.getId()), config);
                }
            }
        }
    }

    public AsyncTransactionConfig getConfig(long id) {
        return configs.get(Long.valueOf(id));
    }

    public int size() {
        return configs.size();
    }

}
