package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassCandidate;

import java.lang.reflect.Modifier;

/**
 * Selects the business methods of a registered Spring bean: its public instance methods, leaving
 * out constructors, static initializers and compiler-generated methods.
 */
public class BeanResolver extends BaseMatcher {
    private static final int SYNTHETIC = 0x1000;

    @Override
    public boolean matches(ClassCandidate candidate) {
        String methodName = candidate.getMethodName();
        if (methodName == null || methodName.startsWith("<")) {
            return false;
        }
        int modifiers = candidate.getModifiers();
        return Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && (modifiers & SYNTHETIC) == 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BeanResolver;
    }

    @Override
    public int hashCode() {
        return BeanResolver.class.hashCode();
    }
}
