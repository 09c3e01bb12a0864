package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.Objects;

/**
 * A method given by a pair of names: its name and descriptor (descriptor matching), or its class name and
 * method name (method sets).
 */
public class TransactionInterceptor extends BaseMatcher {

    private final String name;
    private final String descriptor;

    public TransactionInterceptor(String name, String descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }

    /**
     * Matches the method whose name and descriptor are this pair.
     */
    @Override
    public boolean matches(ClassCandidate candidate) {
        return equals(new TransactionInterceptor(candidate.getName(), candidate.getDescriptor()));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TransactionInterceptor)) {
            return false;
        }
        TransactionInterceptor other = (TransactionInterceptor) o;
        return Objects.equals(name, other.name) && Objects.equals(descriptor, other.descriptor);
    }

    @Override
    public int hashCode() {
        return 37 * Objects.hashCode(name) + Objects.hashCode(descriptor);
    }

    @Override
    public String toString() {
        return name + descriptor;
    }
}
