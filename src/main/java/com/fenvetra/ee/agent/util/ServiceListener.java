package com.fenvetra.ee.agent.util;

/**
 * Receives the objects found in monitored static fields; an implementation overrides one of the two methods.
 */
public interface ServiceListener {
    default void trackField(Object value, String className, String fieldName) {
        registerObject(value, className, fieldName);
    }

    default void registerObject(Object value, String className, String fieldName) {
        trackField(value, className, fieldName);
    }
}
