package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The methods of a class that a transformation modified, by name and descriptor.
 */
public class ModifiedMethods {

    private final Set<String> methods = new LinkedHashSet<String>();

    public void add(String name, String descriptor) {
        methods.add(name + descriptor);
    }

    public boolean contains(String name, String descriptor) {
        return methods.contains(name + descriptor);
    }

    public int count() {
        return methods.size();
    }

    @Override
    public String toString() {
        return methods.toString();
    }
}
