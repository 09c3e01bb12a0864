package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Matches the classes that the inner matcher matches and the classes nested in them.
 */
public class NestedMatcher extends TransactionMatcher {

    private final TransactionMatcher inner;

    public NestedMatcher(TransactionMatcher inner) {
        this.inner = inner;
    }

    @Override
    public boolean matches(ClassContext ctx) {
        String name = ctx.getClassName();
        if (inner.evaluate(ctx)) {
            return true;
        }
        int nested = name == null ? -1 : name.lastIndexOf('$');
        while (nested > 0) {
            name = name.substring(0, nested);
            if (inner.evaluate(new ClassContext(ctx.getClassLoader(), name))) {
                return true;
            }
            nested = name.lastIndexOf('$');
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NestedMatcher && ((NestedMatcher) o).inner.equals(inner);
    }

    @Override
    public int hashCode() {
        return 31 * inner.hashCode() + 1;
    }

    @Override
    public String toString() {
        return inner + "$*";
    }
}
