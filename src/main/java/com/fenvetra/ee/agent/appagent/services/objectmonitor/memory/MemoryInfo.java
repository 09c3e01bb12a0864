package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

/**
 * What kind of object a monitored record holds.
 */
public final class MemoryInfo {

    public enum COLLECTION_TYPE {
        UNKNOWN,
        COLLECTION,
        MAP,
        ARRAY
    }

    private MemoryInfo() {
    }
}
