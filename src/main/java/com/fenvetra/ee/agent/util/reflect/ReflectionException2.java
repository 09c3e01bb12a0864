package com.fenvetra.ee.agent.util.reflect;

public class ReflectionException2 extends ReflectionAccessException {
    public ReflectionException2(String message) {
        super(message);
    }

    public ReflectionException2(String message, boolean suppressed) {
        super(message, suppressed);
    }

    public ReflectionException2(String message, Throwable cause) {
        super(message, cause);
    }

    public ReflectionException2(Throwable cause) {
        super(cause);
    }
}
