package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.util.collections.bounded.BoundedMap;
import com.fenvetra.ee.util.javaspecific.CacheMap;

import java.util.Observable;
import java.util.Observer;

/**
 * Resizes an exit call name cache when the configured cache size changes.
 */
public class CacheListener implements Observer {
    private final CacheMap<String, String[]> cache;

    public CacheListener(CacheMap<String, String[]> cache) {
        this.cache = cache;
    }

    public void update(Observable observable, Object arg) {
        if (arg instanceof Integer && this.cache instanceof BoundedMap) {
            ((BoundedMap) this.cache).setCapacity(((Integer) arg).intValue());
        }
    }
}
