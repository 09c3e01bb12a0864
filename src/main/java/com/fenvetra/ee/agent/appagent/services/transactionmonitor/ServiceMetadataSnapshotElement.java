package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotElement;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.LazyServiceMetadata;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The part of a snapshot that names the web service the request called: its host, path and method.
 */
public class ServiceMetadataSnapshotElement implements SnapshotElement {
    private final String host;
    private final String path;
    private final String method;

    public ServiceMetadataSnapshotElement(LazyServiceMetadata metadata) {
        this.host = metadata.getHost();
        this.path = metadata.getPath();
        this.method = metadata.getMethod();
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    public String getMethod() {
        return method;
    }

    public void fillSegment(RequestSegmentData segment) {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        put(properties, "host", host);
        put(properties, "path", path);
        put(properties, "method", method);
        SnapshotData.addProperties(segment, properties);
    }

    private static void put(Map<String, String> properties, String name, String value) {
        if (value != null) {
            properties.put(name, value);
        }
    }
}
