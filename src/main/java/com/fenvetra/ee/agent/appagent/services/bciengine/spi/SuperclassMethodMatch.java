package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches methods, by signature, of the classes that extend the class of the given name.
 */
public class SuperclassMethodMatch extends ClassHierarchyMatch {

    public SuperclassMethodMatch(String superClassName, MethodDescriptor method) {
        super(superClassName, method);
    }

    public SuperclassMethodMatch(String superClassName, List<? extends MethodDescriptor> methods) {
        super(superClassName, new ArrayList<MethodDescriptor>(methods));
    }
}
