package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Array;
import java.util.List;

/**
 * Copies a Scala collection, read by reflection, into a Java array of the given element type.
 */
final class ArrayConverter {

    private ArrayConverter() {
    }

    static Object toTypedArray(Logger logger, Object collection, Class<?> elementType) {
        List<Object> elements = ObjectArrayConverter.elements(logger, collection);
        Object array = Array.newInstance(elementType, elements.size());
        for (int i = 0; i < elements.size(); i++) {
            Object element = elements.get(i);
            Array.set(array, i, elementType == String.class ? String.valueOf(element) : element);
        }
        return array;
    }
}
