package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.List;

/**
 * Matches the methods of the classes that have the named class among their super classes or interfaces, or are
 * that class.
 */
public class ClassHierarchyMatch extends ClassInterfaceMatch {

    public ClassHierarchyMatch(String name) {
        super(name);
    }

    public ClassHierarchyMatch(String name, StringMatch methodMatch) {
        super(name, methodMatch);
    }

    public ClassHierarchyMatch(String name, MethodDescriptor descriptor) {
        super(name, descriptor);
    }

    public ClassHierarchyMatch(String name, List<MethodDescriptor> descriptors) {
        super(name, descriptors);
    }

    public ClassHierarchyMatch(String name, BaseMatcher filter) {
        super(name, filter);
    }

    public ClassHierarchyMatch(StringMatch classMatch) {
        super(classMatch);
    }

    public ClassHierarchyMatch(StringMatch classMatch, StringMatch methodMatch) {
        super(classMatch, methodMatch);
    }
}
