package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.HashSet;
import java.util.Set;

/**
 * Matches the classes of a comma separated list of names, in dotted or slash separated form.
 */
public class EnumeratedClassMatcher extends TransactionMatcher {

    private final Set<String> internalNames = new HashSet<String>();

    public EnumeratedClassMatcher(String classNames) {
        for (String name : classNames.split(",")) {
            if (name.trim().length() > 0) {
                internalNames.add(name.trim().replace('.', '/'));
            }
        }
    }

    @Override
    public boolean matches(ClassContext ctx) {
        return ctx.getClassName() != null && internalNames.contains(ctx.getClassName().replace('.', '/'));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EnumeratedClassMatcher && ((EnumeratedClassMatcher) o).internalNames.equals(internalNames);
    }

    @Override
    public int hashCode() {
        return internalNames.hashCode();
    }

    @Override
    public String toString() {
        return internalNames.toString();
    }
}
