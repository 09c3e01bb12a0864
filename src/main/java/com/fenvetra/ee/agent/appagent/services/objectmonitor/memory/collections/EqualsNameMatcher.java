package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransactionMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Matches a class by its name.
 */
public class EqualsNameMatcher extends TransactionMatcher {

    private final StringMatch name;

    public EqualsNameMatcher(StringMatch name) {
        this.name = name;
    }

    @Override
    public boolean matches(ClassContext clazz) {
        return name.matchString(clazz.getClassName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EqualsNameMatcher && name.equals(((EqualsNameMatcher) o).name);
    }
}
