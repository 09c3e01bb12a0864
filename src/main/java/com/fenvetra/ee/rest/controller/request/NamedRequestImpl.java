package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.logging.AgentLogger;

public class NamedRequestImpl extends RequestBase {
    private final String requestName;

    public NamedRequestImpl(String host, int port, String machineId, AgentLogger logger, String requestName) {
        super(host, port, machineId, logger);
        this.requestName = requestName;
    }

    protected String getRequestName() {
        return this.requestName;
    }

    protected void writePayload(RequestXml xml) {
    }
}
