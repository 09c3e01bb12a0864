package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The last load that a thread asked a {@link LoadGuard} for, with its outcome.
 */
class LoadAttempt {

    String className;
    CircularLoadException exception;
    long timestamp;

    LoadAttempt(String className, CircularLoadException exception, long timestamp) {
        this.className = className;
        this.exception = exception;
        this.timestamp = timestamp;
    }
}
