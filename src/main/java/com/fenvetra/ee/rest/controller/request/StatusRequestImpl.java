package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;

public class StatusRequestImpl extends RequestBase implements StatusRequest {
    static final String NAME = "status";

    private String nodeId;

    public StatusRequestImpl(String host, int port, String machineId, AgentLogger logger) {
        super(host, port, machineId, logger);
    }

    public StatusRequestImpl(String host, int port, String machineId, String nodeId, AgentLogger logger) {
        super(host, port, machineId, logger);
        this.nodeId = nodeId;
    }

    public StatusRequestImpl(String responseData, AgentLogger logger) {
        super(new ControllerContext(responseData), logger);
    }

    protected String getRequestName() {
        return NAME;
    }

    protected void writePayload(RequestXml xml) {
        if (nodeId != null) {
            xml.attribute("nodeId", nodeId);
        }
    }

    public ControllerContext send() {
        return exchange();
    }
}
