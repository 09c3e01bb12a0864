package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.LazyServiceMetadata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The web service metadata of a transaction for its snapshot: host, path, method, user and query,
 * read from the lazy metadata while its request is still there.
 */
public class ServiceMetadataContext {
    private final Map<String, String> data = new LinkedHashMap<String, String>();

    public ServiceMetadataContext(LazyServiceMetadata metadata) {
        put("host", metadata.getHost());
        put("path", metadata.getPath());
        put("method", metadata.getMethod());
        put("user", metadata.getUser());
        put("query", metadata.getQuery());
    }

    private void put(String name, String value) {
        if (value != null) {
            data.put(name, value);
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
