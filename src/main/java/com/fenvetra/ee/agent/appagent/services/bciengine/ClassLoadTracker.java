package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the classes that the transformer saw being loaded.
 */
public final class ClassLoadTracker {

    private static final AtomicLong loadedClasses = new AtomicLong();

    private ClassLoadTracker() {
    }

    public static void onClassLoading(String className) {
        loadedClasses.incrementAndGet();
    }
}
