package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The XML namespaces seen while class descriptors were resolved, each with the type name first registered for it.
 */
public class PointcutMatcher {

    private final Map<String, String> typesByNamespace = new ConcurrentHashMap<String, String>();

    public String lookup(String namespace) {
        return namespace == null ? null : typesByNamespace.get(namespace);
    }

    public boolean register(String namespace, String typeName) {
        if (namespace == null || typeName == null) {
            return false;
        }
        return typesByNamespace.putIfAbsent(namespace, typeName) == null;
    }
}
