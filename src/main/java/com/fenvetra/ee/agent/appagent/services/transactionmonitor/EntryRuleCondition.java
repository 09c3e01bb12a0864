package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCondition;

/**
 * The origin condition of the entry rule of the service monitor configurer: any class qualifies while the
 * configurer is enabled.
 */
public class EntryRuleCondition extends MatchCondition {
    private final ServiceMonitorConfigurer owner;

    public EntryRuleCondition(ServiceMonitorConfigurer owner) {
        this.owner = owner;
    }

    @Override
    public boolean matches(ClassContext cc, ClassContext2 classInfo, ClassHierarchyInfo hierarchyInfo) {
        return ServiceMonitorConfigurer.enabled;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(owner) + EntryRuleCondition.class.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof EntryRuleCondition && ((EntryRuleCondition) object).owner == owner;
    }
}
