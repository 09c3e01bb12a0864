package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;

public class FetchRequestImpl extends RequestBase implements FetchRequest {
    static final String NAME = "fetch";

    public FetchRequestImpl(String host, int port, String machineId, AgentLogger logger) {
        super(host, port, machineId, logger);
    }

    public FetchRequestImpl(ControllerContext response, AgentLogger logger) {
        super(response, logger);
    }

    protected String getRequestName() {
        return NAME;
    }

    protected void writePayload(RequestXml xml) {
    }
}
