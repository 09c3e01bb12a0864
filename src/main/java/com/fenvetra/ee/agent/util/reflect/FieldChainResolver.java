package com.fenvetra.ee.agent.util.reflect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

public class FieldChainResolver {
    private volatile AgentLogger logger;

    public void setLogger(AgentLogger logger) {
        this.logger = logger;
    }

    public Object resolve(Object target, List<Field> chain) throws IllegalAccessException {
        Object current = target;
        for (Field field : chain) {
            if (current == null) {
                return null;
            }
            current = field.get(current);
        }
        return current;
    }

    public Object search(Object target, int maxDepth, Class<?> wantedClass, FieldSearchFilter filter,
                         ConcurrentMap<Class, List<Field>> cache) throws IllegalAccessException {
        List<Field> chain = new ArrayList<Field>();
        Object found = search(target, maxDepth, wantedClass, filter, chain);
        if (found != null && cache != null) {
            cache.putIfAbsent(target.getClass(), Collections.unmodifiableList(chain));
        }
        return found;
    }

    private Object search(Object current, int depth, Class<?> wantedClass, FieldSearchFilter filter, List<Field> chain)
            throws IllegalAccessException {
        if (current == null || depth <= 0) {
            return null;
        }
        for (Class<?> c = current.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()
                        || (filter != null && !filter.accept(field))) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                } catch (RuntimeException e) {
                    if (logger != null && logger.isDebugEnabled()) {
                        logger.debug(field.toString(), e);
                    }
                    continue;
                }
                Object value = field.get(current);
                if (value == null) {
                    continue;
                }
                chain.add(field);
                if (wantedClass.isInstance(value)) {
                    return value;
                }
                Object found = search(value, depth - 1, wantedClass, filter, chain);
                if (found != null) {
                    return found;
                }
                chain.remove(chain.size() - 1);
            }
        }
        return null;
    }
}
