package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassCandidate;

import java.lang.reflect.Modifier;

/**
 * Filter of the collection rules: only concrete, non-synthetic methods are instrumented, the ones that can write
 * the monitored fields.
 */
public class FieldWriteInterceptor extends BaseMatcher {

    @Override
    public boolean matches(ClassCandidate candidate) {
        int modifiers = candidate.getModifiers();
        return !Modifier.isAbstract(modifiers) && !Modifier.isNative(modifiers) && (modifiers & 0x1000) == 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FieldWriteInterceptor;
    }

    @Override
    public int hashCode() {
        return FieldWriteInterceptor.class.hashCode();
    }
}
