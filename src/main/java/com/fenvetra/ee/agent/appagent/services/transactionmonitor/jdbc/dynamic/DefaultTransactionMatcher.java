package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilter;

/**
 * Class scope of the staged JDBC discovery rules: every class, the method filter decides.
 */
class DefaultTransactionMatcher extends ClassFilter {

    private DefaultTransactionMatcher() {
    }

    DefaultTransactionMatcher(Object unused) {
        this();
    }

    @Override
    public boolean matches(ClassContext cc, ClassContext2 ctx2) {
        return true;
    }

    @Override
    public boolean matchesDeep(ClassContext cc, ClassContext2 ctx2) {
        return true;
    }

    @Override
    public int hashCode() {
        return DefaultTransactionMatcher.class.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DefaultTransactionMatcher;
    }
}
