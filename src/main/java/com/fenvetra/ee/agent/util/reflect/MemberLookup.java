package com.fenvetra.ee.agent.util.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

final class MemberLookup {
    private final Object target;
    private final Class<?> startClass;
    private final String[] path;
    Member resolvedMember;
    Object resolvedTarget;

    MemberLookup(Object target, Class<?> startClass, String[] path) {
        this.target = target;
        this.startClass = startClass;
        this.path = path;
    }

    void resolve() {
        Object current = target;
        Class<?> currentClass = startClass;
        try {
            for (int i = 0; i < path.length; i++) {
                Member member = findMember(currentClass, path[i]);
                if (member == null) {
                    return;
                }
                if (i == path.length - 1) {
                    resolvedMember = member;
                    resolvedTarget = current;
                    return;
                }
                current = member instanceof Field ? ((Field) member).get(current) : ((Method) member).invoke(current);
                if (current == null) {
                    return;
                }
                currentClass = current.getClass();
            }
        } catch (Exception e) {
            resolvedMember = null;
            resolvedTarget = null;
        }
    }

    private static Member findMember(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // continue with the methods and the superclass
            }
            try {
                Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // continue with the superclass
            }
        }
        return null;
    }
}
