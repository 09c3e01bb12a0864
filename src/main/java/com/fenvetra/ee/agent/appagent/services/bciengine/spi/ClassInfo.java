package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.asm501.org.objectweb.asm.ClassReader;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The name of a class with the names of its super classes and interfaces, all in dotted form, that class filters
 * match against.
 */
public class ClassInfo {

    private final String name;
    private final List<String> superTypeNames;

    public ClassInfo(String name, List<String> superTypeNames) {
        this.name = name == null ? null : name.replace('/', '.');
        this.superTypeNames = superTypeNames == null ? Collections.<String>emptyList() : superTypeNames;
    }

    public static ClassInfo fromClass(Class<?> clazz) {
        List<String> supers = new ArrayList<String>();
        collectSuperTypes(clazz, supers);
        return new ClassInfo(clazz.getName(), supers);
    }

    private static void collectSuperTypes(Class<?> clazz, List<String> supers) {
        Class<?> superClass = clazz.getSuperclass();
        if (superClass != null && !supers.contains(superClass.getName())) {
            supers.add(superClass.getName());
            collectSuperTypes(superClass, supers);
        }
        for (Class<?> itf : clazz.getInterfaces()) {
            if (!supers.contains(itf.getName())) {
                supers.add(itf.getName());
                collectSuperTypes(itf, supers);
            }
        }
    }

    public static ClassInfo fromBytes(String className, byte[] classBytes) {
        List<String> supers = new ArrayList<String>();
        String name = className;
        if (classBytes != null) {
            try {
                ClassReader reader = new ClassReader(classBytes);
                name = reader.getClassName();
                if (reader.getSuperName() != null) {
                    supers.add(reader.getSuperName().replace('/', '.'));
                }
                for (String itf : reader.getInterfaces()) {
                    supers.add(itf.replace('/', '.'));
                }
            } catch (RuntimeException e) {
                supers.clear();
            }
        }
        return new ClassInfo(name, supers);
    }

    public String getName() {
        return name;
    }

    public String[] getSuperTypeNames() {
        return superTypeNames.toArray(new String[superTypeNames.size()]);
    }

    public boolean matchesName(StringMatch match) {
        return name != null && match.matchString(name);
    }

    public boolean matchesNameDeep(StringMatch match) {
        if (matchesName(match)) {
            return true;
        }
        for (String superName : superTypeNames) {
            if (match.matchString(superName)) {
                return true;
            }
        }
        return false;
    }

    public boolean matchesSuffix(StringMatch match) {
        if (name == null) {
            return false;
        }
        String simple = name.substring(name.lastIndexOf('.') + 1);
        return match.matchString(simple) || match.matchString(name);
    }

    public boolean containsMatch(StringMatch match) {
        return matchesNameDeep(match);
    }

    public boolean matchesNamePrefix(String prefix) {
        return name != null && name.startsWith(prefix.replace('/', '.'));
    }

    public boolean matchesExactName(String exactName) {
        return name != null && name.equals(exactName.replace('/', '.'));
    }

    @Override
    public String toString() {
        return name + superTypeNames;
    }
}
