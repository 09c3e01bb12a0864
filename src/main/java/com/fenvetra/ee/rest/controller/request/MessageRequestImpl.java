package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;

public class MessageRequestImpl extends RequestBase implements MessageRequest {
    static final String NAME = "message";

    public MessageRequestImpl(AgentLogger logger, String host, int port, String machineId) {
        super(host, port, machineId, logger);
    }

    public MessageRequestImpl(ControllerContext response, AgentLogger logger) {
        super(response, logger);
    }

    protected String getRequestName() {
        return NAME;
    }

    protected void writePayload(RequestXml xml) {
    }
}
