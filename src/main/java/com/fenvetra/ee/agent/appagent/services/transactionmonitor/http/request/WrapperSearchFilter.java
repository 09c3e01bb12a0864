package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.reflect.FieldSearchFilter;

import java.lang.reflect.Field;

/**
 * Limits the search for a wrapped request to fields that may hold one: no arrays and no JDK value types.
 */
class WrapperSearchFilter implements FieldSearchFilter {

    public boolean accept(Field field) {
        Class<?> type = field.getType();
        return !type.isArray() && !type.getName().startsWith("java.lang.");
    }
}
