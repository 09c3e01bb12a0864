package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * {@link ClassInterceptor} that is told of a matching class as an entry, and of a matching hierarchy as a visit.
 */
public interface ClassVisitListener extends ClassInterceptor {

    void printEntry(ClassContext classContext, ClassInterceptorBinding binding);

    void visitHierarchy(ClassContext classInfo, ClassContext2 subClassInfo, ClassHierarchyInfo chi,
                        ClassInterceptorBinding binding);

    default void onClassMatch(ClassContext context, ClassInterceptorBinding binding) {
        printEntry(context, binding);
    }

    default void onHierarchyMatch(ClassContext context, ClassContext2 classContext2, ClassHierarchyInfo hierarchyInfo,
                                  ClassInterceptorBinding binding) {
        visitHierarchy(context, classContext2, hierarchyInfo, binding);
    }
}
