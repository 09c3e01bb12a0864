package com.fenvetra.ee.agent.util.reflect;

public class ReflectInvocationException extends ReflectionException {
    public ReflectInvocationException(String message) {
        super(message);
    }

    public ReflectInvocationException(String message, boolean suppressed) {
        super(message, suppressed);
    }

    public ReflectInvocationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReflectInvocationException(Throwable cause) {
        super(cause);
    }
}
