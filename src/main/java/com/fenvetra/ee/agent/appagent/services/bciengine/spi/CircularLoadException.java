package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Thrown when loading a class for instrumentation would exceed the loads allowed at once.
 */
public class CircularLoadException extends Exception {

    private static final long serialVersionUID = 1L;

    public CircularLoadException(String message) {
        super(message);
    }
}
