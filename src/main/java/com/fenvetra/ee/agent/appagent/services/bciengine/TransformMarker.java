package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Marks the threads that are running the class transformer.
 */
public final class TransformMarker {

    public static final ThreadLocal<Object> ACTIVE = new ThreadLocal<Object>();

    private TransformMarker() {
    }
}
