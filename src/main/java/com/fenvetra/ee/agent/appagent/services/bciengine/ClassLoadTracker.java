package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the classes that the transformer saw being loaded, and remembers the last one of each thread.
 */
public final class ClassLoadTracker {

    private static final AtomicLong loadedClasses = new AtomicLong();

    private static final ThreadLocal<String> lastLoaded = new ThreadLocal<String>();

    private ClassLoadTracker() {
    }

    public static void onClassLoading(String className) {
        loadedClasses.incrementAndGet();
        lastLoaded.set(className);
    }

    public static long getLoadedClassCount() {
        return loadedClasses.get();
    }

    public static String getLastLoaded() {
        return lastLoaded.get();
    }
}
