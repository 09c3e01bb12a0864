package com.fenvetra.ee.agent.util.reflect;

public final class ReflectionConstants extends ReflectUtil {
    private ReflectionConstants() {
    }
}
