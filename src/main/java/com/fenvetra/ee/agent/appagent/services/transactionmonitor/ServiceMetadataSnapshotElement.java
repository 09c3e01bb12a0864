package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotElement;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.LazyServiceMetadata;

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
}
