package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches methods, by signature, of the classes that extend the class of the given name.
 */
public class SuperClassMethodMatch extends ClassHierarchyMatch {

    public SuperClassMethodMatch(String superClassName, MethodDescriptor method) {
        super(superClassName, method);
    }

    public SuperClassMethodMatch(String superClassName, List<? extends MethodDescriptor> methods) {
        super(superClassName, new ArrayList<MethodDescriptor>(methods));
    }
}
