package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Matches the class of the given name, in dotted or slash separated form.
 */
public class ClassMatcher extends TransactionMatcher {

    public static volatile int counter;

    private final String internalName;

    public ClassMatcher() {
        this.internalName = null;
    }

    public ClassMatcher(String className) {
        this.internalName = className.replace('.', '/');
    }

    @Override
    public boolean matches(ClassContext ctx) {
        return internalName != null && ctx.getClassName() != null
                && internalName.equals(ctx.getClassName().replace('.', '/'));
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass()
                && (internalName == null ? ((ClassMatcher) o).internalName == null
                : internalName.equals(((ClassMatcher) o).internalName));
    }

    @Override
    public int hashCode() {
        return internalName == null ? getClass().hashCode() : internalName.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(internalName);
    }
}
