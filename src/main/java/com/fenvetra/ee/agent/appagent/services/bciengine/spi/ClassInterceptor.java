package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Told by the engine about the classes that a {@link ClassInterceptorBinding} matches: the class named by the
 * binding itself, and the classes that have it among their super types.
 */
public interface ClassInterceptor {

    void onClassMatch(ClassContext context, ClassInterceptorBinding binding);

    void onHierarchyMatch(ClassContext context, ClassContext2 classContext2, ClassHierarchyInfo hierarchyInfo,
                          ClassInterceptorBinding binding);
}
