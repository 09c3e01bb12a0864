package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * {@link ClassInterceptor} that is told of a matching class as a message, and of a matching hierarchy as an event.
 */
public interface BciEventListener extends ClassInterceptor {

    void printMessage(ClassContext context, ClassInterceptorBinding binding);

    void handleEvent(ClassContext context, ClassContext2 context2, ClassHierarchyInfo info,
                     ClassInterceptorBinding binding);

    default void onClassMatch(ClassContext context, ClassInterceptorBinding binding) {
        printMessage(context, binding);
    }

    default void onHierarchyMatch(ClassContext context, ClassContext2 classContext2, ClassHierarchyInfo hierarchyInfo,
                                  ClassInterceptorBinding binding) {
        handleEvent(context, classContext2, hierarchyInfo, binding);
    }
}
