package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Marks the threads that are inside the class transformer, so that classes loaded while transforming can be
 * told apart from the application's.
 */
public final class ThreadMarkers {

    public static final ThreadLocal<Object> marker = new ThreadLocal<Object>();

    private ThreadMarkers() {
    }
}
