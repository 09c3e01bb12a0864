package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.controller.api.constants.EventType;

/**
 * Ends a collection tracking session: reports how often the object cache was full and restores the default
 * capture limits.
 */
public class CollectionTracker {

    static final int REPORT_INTERVAL_MILLIS = 15 * 60 * 1000;

    private final AgentServices services;

    public CollectionTracker(AgentServices services) {
        this.services = services;
    }

    public void reset() {
        CacheLimits limits = CacheLimits.getInstance();
        int full = limits.getLimitReachedCount();
        if (full > 0 && services != null && services.shouldSend(EventType.MEMORY, REPORT_INTERVAL_MILLIS)) {
            services.send(EventType.MEMORY, "The object cache was full " + full + " times while tracking collections");
        }
        limits.reset();
    }
}
