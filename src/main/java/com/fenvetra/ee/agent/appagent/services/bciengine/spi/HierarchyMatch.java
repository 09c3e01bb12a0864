package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Matches the methods of the classes below the given root of the class hierarchy that the class filter accepts.
 */
public class HierarchyMatch extends ClassHierarchyMatch {

    public HierarchyMatch(String rootClassName, ClassFilter classFilter) {
        super(rootClassName);
        addCondition(classFilter);
    }
}
