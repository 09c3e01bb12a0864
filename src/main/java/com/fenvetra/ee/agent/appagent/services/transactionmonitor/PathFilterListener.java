package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransactionMatcher;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Lets a class be instrumented when its name starts with one of the configured path prefixes and
 * with none of the excluded ones; both lists follow the monitor's property changes.
 */
public class PathFilterListener extends TransactionMatcher {
    private final Object owner;
    private final AtomicReference<List<String>> includes;
    private final AtomicReference<List<String>> excludes;

    public PathFilterListener(Object owner, AtomicReference<List<String>> includes,
            AtomicReference<List<String>> excludes) {
        this.owner = owner;
        this.includes = includes;
        this.excludes = excludes;
    }

    @Override
    public boolean matches(ClassContext context) {
        return accepts(context.getClassName());
    }

    public boolean accepts(String className) {
        if (className == null) {
            return false;
        }
        String name = className.replace('/', '.');
        List<String> excluded = excludes.get();
        if (excluded != null) {
            for (String prefix : excluded) {
                if (prefix != null && prefix.length() > 0 && name.startsWith(prefix)) {
                    return false;
                }
            }
        }
        List<String> included = includes.get();
        if (included == null || included.isEmpty()) {
            return true;
        }
        for (String prefix : included) {
            if (prefix != null && name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return owner.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PathFilterListener && ((PathFilterListener) other).owner == owner;
    }
}
