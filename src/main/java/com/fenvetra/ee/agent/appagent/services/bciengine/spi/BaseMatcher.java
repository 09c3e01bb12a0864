package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Base of the method filters of an instrumentation rule; a filter implements either {@link #matches} or
 * {@link #shouldInstrument}, the two names of the same test.
 */
public abstract class BaseMatcher {

    public boolean matches(ClassCandidate candidate) {
        return shouldInstrument(candidate);
    }

    public boolean shouldInstrument(ClassCandidate candidate) {
        return matches(candidate);
    }

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();
}
