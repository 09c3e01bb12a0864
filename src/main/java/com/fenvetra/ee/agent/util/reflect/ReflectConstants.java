package com.fenvetra.ee.agent.util.reflect;

public final class ReflectConstants extends ReflectUtil {
    private ReflectConstants() {
    }
}
