package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

/**
 * The kind of a tracked collection.
 */
public enum CollectionType {
    LIST,
    SET,
    MAP,
    QUEUE,
    ARRAY,
    OTHER
}
