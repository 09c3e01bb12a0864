package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;

public class StatusRequestImpl extends RequestBase implements StatusRequest {
    static final String NAME = "status";

    public StatusRequestImpl(String host, int port, String machineId, AgentLogger logger) {
        super(host, port, machineId, logger);
    }

    public StatusRequestImpl(String responseData, AgentLogger logger) {
        super(new ControllerContext(responseData), logger);
    }

    protected String getRequestName() {
        return NAME;
    }

    protected void writePayload(RequestXml xml) {
    }

    public ControllerContext send() {
        return exchange();
    }
}
