package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransactionMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * A condition of the business transaction rule of the POJO match point configurer: the class name
 * must match the rule's name match.
 */
public class PojoRuleMatcher extends TransactionMatcher {
    private final PojoMatchPointConfigurer owner;
    private final StringMatch nameMatch;

    public PojoRuleMatcher(PojoMatchPointConfigurer owner, StringMatch nameMatch) {
        this.owner = owner;
        this.nameMatch = nameMatch;
    }

    @Override
    public boolean matches(ClassContext clazz) {
        String name = clazz.getClassName();
        return name != null && nameMatch.matchString(name.replace('/', '.'));
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(owner) * 31 + String.valueOf(nameMatch.getMatchPattern()).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PojoRuleMatcher && ((PojoRuleMatcher) o).owner == owner
                && StringMatch.safeEquals(((PojoRuleMatcher) o).nameMatch, nameMatch);
    }
}
