package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransactionMatcher;

/**
 * Lets the business transaction rule of the POJO match point configurer look at application
 * classes only, never at the agent's own.
 */
public class PojoNameProvider extends TransactionMatcher {
    static final String AGENT_PACKAGE = "com.fenvetra.";

    private final PojoMatchPointConfigurer owner;

    public PojoNameProvider(PojoMatchPointConfigurer owner, Object unused) {
        this.owner = owner;
    }

    @Override
    public boolean matches(ClassContext clazz) {
        String name = clazz.getClassName();
        return name != null && !name.replace('/', '.').startsWith(AGENT_PACKAGE);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(owner);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PojoNameProvider && ((PojoNameProvider) o).owner == owner;
    }
}
