package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Class filter that matches the classes which have a super class or interface whose name matches.
 */
public class SupertypeNameCondition extends ClassFilter {

    private final StringMatch superTypeMatch;

    public SupertypeNameCondition(StringMatch superTypeMatch) {
        this.superTypeMatch = new StringMatch(superTypeMatch.getMatchType(),
                superTypeMatch.getMatchPattern().replace('/', '.'), superTypeMatch.isInverse());
    }

    @Override
    public boolean matches(ClassContext cc, ClassContext2 ctx) {
        for (String name : ctx.getClassInfo().getSuperTypeNames()) {
            if (superTypeMatch.matchString(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean matchesDeep(ClassContext cc, ClassContext2 ctx) {
        return matches(cc, ctx);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SupertypeNameCondition && ((SupertypeNameCondition) o).superTypeMatch.equals(superTypeMatch);
    }

    @Override
    public int hashCode() {
        return superTypeMatch.hashCode();
    }
}
