package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;

public class ReportRequestImpl extends RequestBase implements ReportRequest {
    static final String NAME = "report";

    public ReportRequestImpl(String host, int port, String machineId, AgentLogger logger) {
        super(host, port, machineId, logger);
    }

    public ReportRequestImpl(ControllerContext response, AgentLogger logger) {
        super(response, logger);
    }

    protected String getRequestName() {
        return NAME;
    }

    protected void writePayload(RequestXml xml) {
    }
}
