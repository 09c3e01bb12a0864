package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A method given by a pair of names: its name and descriptor (descriptor matching), or its class name and
 * method name (method sets).
 */
public class TransactionInterceptor {

    private final String name;
    private final String descriptor;

    public TransactionInterceptor(String name, String descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TransactionInterceptor)) {
            return false;
        }
        TransactionInterceptor other = (TransactionInterceptor) o;
        return name.equals(other.name) && (descriptor == null ? other.descriptor == null : descriptor.equals(other.descriptor));
    }

    @Override
    public int hashCode() {
        return 37 * name.hashCode() + (descriptor == null ? 0 : descriptor.hashCode());
    }

    @Override
    public String toString() {
        return name + descriptor;
    }
}
