package com.fenvetra.ee.agent.util.reflect;

public class ReflectionUtils extends ReflectionHelper {
    protected ReflectionUtils() {
    }
}
