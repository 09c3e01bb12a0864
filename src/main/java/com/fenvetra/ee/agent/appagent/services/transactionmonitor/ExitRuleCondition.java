package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCondition;

/**
 * The origin condition of the exit rule of the service monitor configurer: any class qualifies while the
 * configurer is enabled.
 */
public class ExitRuleCondition extends MatchCondition {
    private final ServiceMonitorConfigurer owner;

    public ExitRuleCondition(ServiceMonitorConfigurer owner) {
        this.owner = owner;
    }

    @Override
    public boolean matches(ClassContext cc, ClassContext2 classInfo, ClassHierarchyInfo hierarchyInfo) {
        return ServiceMonitorConfigurer.enabled;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(owner) + ExitRuleCondition.class.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof ExitRuleCondition && ((ExitRuleCondition) object).owner == owner;
    }
}
