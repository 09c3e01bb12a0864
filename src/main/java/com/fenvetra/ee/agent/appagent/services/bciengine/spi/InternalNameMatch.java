package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Matches the class whose internal (slash separated) name is the given one.
 */
public class InternalNameMatch extends TransactionMatcher {

    private final String internalName;

    public InternalNameMatch(String internalName) {
        this.internalName = internalName;
    }

    @Override
    public boolean matches(ClassContext ctx) {
        return internalName.equals(ctx.getClassName());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InternalNameMatch && ((InternalNameMatch) o).internalName.equals(internalName);
    }

    @Override
    public int hashCode() {
        return internalName.hashCode();
    }

    @Override
    public String toString() {
        return internalName;
    }
}
