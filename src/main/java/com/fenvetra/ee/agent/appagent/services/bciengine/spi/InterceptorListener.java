package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * {@link ClassInterceptor} that is told of a matching class when the call is detected, and of a matching
 * hierarchy when the call is finished.
 */
public interface InterceptorListener extends ClassInterceptor {

    void onCallDetected(ClassContext classContext, ClassInterceptorBinding classInterceptorBinding);

    void onCallFinished(ClassContext classContext, ClassContext2 classContext2, ClassHierarchyInfo classHierarchyInfo,
                        ClassInterceptorBinding classInterceptorBinding);

    default void onClassMatch(ClassContext context, ClassInterceptorBinding binding) {
        onCallDetected(context, binding);
    }

    default void onHierarchyMatch(ClassContext context, ClassContext2 classContext2, ClassHierarchyInfo hierarchyInfo,
                                  ClassInterceptorBinding binding) {
        onCallFinished(context, classContext2, hierarchyInfo, binding);
    }
}
