package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassCandidate;

import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Which collection classes the collection rules instrument: when tracked classes are set, only those; abstract
 * and interface methods are left out as configured.
 */
public class ClassFilterRules extends BaseMatcher {

    private static volatile Set<String> trackedClasses = Collections.emptySet();

    private final boolean excludeAbstract;
    private final boolean excludeInterfaces;

    public ClassFilterRules(boolean excludeAbstract, boolean excludeInterfaces) {
        this.excludeAbstract = excludeAbstract;
        this.excludeInterfaces = excludeInterfaces;
    }

    public static void setTrackedClasses(Set<String> classes) {
        trackedClasses = classes == null ? Collections.<String>emptySet() : new HashSet<String>(classes);
    }

    @Override
    public boolean matches(ClassCandidate candidate) {
        int modifiers = candidate.getModifiers();
        if (excludeAbstract && Modifier.isAbstract(modifiers)) {
            return false;
        }
        if (excludeInterfaces && Modifier.isInterface(modifiers)) {
            return false;
        }
        Set<String> tracked = trackedClasses;
        return tracked.isEmpty() || tracked.contains(candidate.getClassName());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClassFilterRules && ((ClassFilterRules) o).excludeAbstract == excludeAbstract
                && ((ClassFilterRules) o).excludeInterfaces == excludeInterfaces;
    }

    @Override
    public int hashCode() {
        return (excludeAbstract ? 2 : 0) + (excludeInterfaces ? 1 : 0);
    }
}
