package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;

public class UploadRequestImpl extends RequestBase implements UploadRequest {
    static final String NAME = "upload";

    public UploadRequestImpl(AgentLogger logger, String host, int port, String machineId) {
        super(host, port, machineId, logger);
    }

    public UploadRequestImpl(ControllerContext response, AgentLogger logger) {
        super(response, logger);
    }

    protected String getRequestName() {
        return NAME;
    }

    protected void writePayload(RequestXml xml) {
    }
}
