package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Matches the classes that all of its matchers match.
 */
public class CompositeMatcher extends TransactionMatcher {

    private final List<TransactionMatcher> matchers = new CopyOnWriteArrayList<TransactionMatcher>();

    public void add(TransactionMatcher matcher) {
        matchers.add(matcher);
    }

    @Override
    public boolean matches(ClassContext ctx) {
        for (TransactionMatcher matcher : matchers) {
            if (!matcher.evaluate(ctx)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompositeMatcher && o.getClass() == getClass()
                && ((CompositeMatcher) o).matchers.equals(matchers);
    }

    @Override
    public int hashCode() {
        return matchers.hashCode();
    }

    @Override
    public String toString() {
        return matchers.toString();
    }
}
