package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads Scala and Java collections by reflection: their elements, typed arrays, conversions and look-ups.
 */
final class ObjectArrayConverter {
    static int flowCounter;

    private ObjectArrayConverter() {
    }

    static List<Object> elements(Logger logger, Object collection) {
        List<Object> elements = new ArrayList<Object>();
        if (collection == null) {
            return elements;
        }
        if (collection instanceof Collection) {
            elements.addAll((Collection<?>) collection);
            return elements;
        }
        if (collection.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(collection); i++) {
                elements.add(Array.get(collection, i));
            }
            return elements;
        }
        Object iterator = ReflectionHelper.callMethod(logger, collection, "iterator");
        if (iterator == null) {
            elements.add(collection);
            return elements;
        }
        while (Boolean.TRUE.equals(ReflectionHelper.callMethod(logger, iterator, "hasNext"))) {
            elements.add(ReflectionHelper.callMethod(logger, iterator, "next"));
        }
        return elements;
    }

    @SuppressWarnings("unchecked")
    static <T> T[] convert(Logger logger, Object collection, Class<T> elementType) {
        if (collection == null) {
            return null;
        }
        return (T[]) ArrayConverter.toTypedArray(logger, collection, elementType);
    }

    static <T> T[] toArray(Logger logger, Object collection, Class<T> elementType) {
        return convert(logger, collection, elementType);
    }

    static <O> List<O> collect(Logger logger, Object collection, ServiceInterceptor<Object, O> converter) {
        List<O> result = new ArrayList<O>();
        for (Object element : elements(logger, collection)) {
            O value = converter.convert(element);
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    static Object findMatch(Logger logger, Object collection, PatternMatcher matcher) {
        for (Object element : elements(logger, collection)) {
            if (matcher.matches(logger, element)) {
                return element;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static void append(Logger logger, Object collection, Object element) {
        if (collection instanceof Collection) {
            ((Collection<Object>) collection).add(element);
            return;
        }
        try {
            for (Method method : collection.getClass().getMethods()) {
                if (method.getName().equals("$plus$eq") && method.getParameterTypes().length == 1) {
                    method.invoke(collection, element);
                    return;
                }
            }
            logger.debug("Cannot append to " + collection.getClass().getName());
        } catch (Exception e) {
            logger.debug("Appending to " + collection.getClass().getName() + " failed", e);
        }
    }
}
