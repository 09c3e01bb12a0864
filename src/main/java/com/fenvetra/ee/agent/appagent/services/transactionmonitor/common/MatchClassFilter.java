package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassCandidate;

import java.lang.reflect.Modifier;

/**
 * The method filter of the custom activity rules that match a class by name:
 * only the methods with a body (neither abstract nor native) of that class are
 * instrumented.
 */
class MatchClassFilter extends BaseMatcher {
    private final ActivityConfigLoader loader;

    MatchClassFilter(ActivityConfigLoader loader) {
        this.loader = loader;
    }

    @Override
    public boolean matches(ClassCandidate candidate) {
        int modifiers = candidate.getModifiers();
        return !Modifier.isAbstract(modifiers) && !Modifier.isNative(modifiers);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MatchClassFilter && ((MatchClassFilter) o).loader == this.loader;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this.loader);
    }
}
