package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Origin condition shared by the rules of one class interceptor; it accepts every method, the class
 * interceptor deciding on its own.
 */
public class InterceptorState extends MatchCondition {

    @Override
    public boolean matches(ClassContext cc, ClassContext2 classInfo, ClassHierarchyInfo hierarchyInfo) {
        return true;
    }

    @Override
    public boolean equals(Object object) {
        return this == object;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
