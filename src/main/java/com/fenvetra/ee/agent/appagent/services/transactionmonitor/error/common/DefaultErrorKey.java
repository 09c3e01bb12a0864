package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

public class DefaultErrorKey implements ErrorKey {
    private final Class<?> ownerType;
    private final String name;

    public DefaultErrorKey(Object owner, String name) {
        this.ownerType = owner.getClass();
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DefaultErrorKey)) return false;
        DefaultErrorKey that = (DefaultErrorKey) o;
        return this.ownerType == that.ownerType && this.name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return 31 * this.ownerType.hashCode() + this.name.hashCode();
    }

    @Override
    public String toString() {
        return this.name;
    }
}
