package com.appdynamics.ee.agent.proxy;

import java.util.Comparator;

/**
 * Orders backend rules by descending priority; rules of equal priority keep the order of their ids.
 */
final class RuleComparator implements Comparator<BackendRuleEntry> {
    private static final RuleComparator INSTANCE = new RuleComparator();

    private RuleComparator() {
    }

    static RuleComparator getInstance() {
        return INSTANCE;
    }

    @Override
    public int compare(BackendRuleEntry first, BackendRuleEntry second) {
        int byPriority = Integer.compare(second.getRule().getPriority(), first.getRule().getPriority());
        if (byPriority != 0) {
            return byPriority;
        }
        return Long.compare(first.getId(), second.getId());
    }
}
