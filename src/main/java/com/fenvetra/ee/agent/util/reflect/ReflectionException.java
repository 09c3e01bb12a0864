package com.fenvetra.ee.agent.util.reflect;

public class ReflectionException extends Exception {
    private final boolean suppressed;

    public ReflectionException(String message) {
        this(message, false);
    }

    public ReflectionException(String message, boolean suppressed) {
        super(message, null, false, !suppressed);
        this.suppressed = suppressed;
    }

    public ReflectionException(String message, Throwable cause) {
        super(message, cause);
        this.suppressed = false;
    }

    public ReflectionException(Throwable cause) {
        super(cause);
        this.suppressed = false;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    public boolean isExpected() {
        return suppressed;
    }

    public boolean isIgnorable() {
        return suppressed;
    }

    public boolean isQuiet() {
        return suppressed;
    }

    public boolean isSilent() {
        return suppressed;
    }

    public boolean wasLogged() {
        return suppressed;
    }

    public boolean isBenign() {
        return suppressed;
    }

    public boolean isAlreadyLogged() {
        return suppressed;
    }

    public boolean isLoggingSuppressed() {
        return suppressed;
    }

    public boolean isLoggable() {
        return suppressed;
    }

    public boolean isLogged() {
        return suppressed;
    }

    public boolean isAlreadyReported() {
        return suppressed;
    }

    public boolean isRecoverable() {
        return suppressed;
    }

    public boolean isReported() {
        return suppressed;
    }
}
