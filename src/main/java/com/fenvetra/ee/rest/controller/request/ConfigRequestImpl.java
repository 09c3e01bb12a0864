package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;

public class ConfigRequestImpl extends RequestBase implements ConfigRequest {
    static final String NAME = "config";

    public ConfigRequestImpl(String host, int port, AgentLogger logger) {
        super(host, port, null, logger);
    }

    public ConfigRequestImpl(String responseData, AgentLogger logger) {
        super(new ControllerContext(responseData), logger);
    }

    protected String getRequestName() {
        return NAME;
    }

    protected void writePayload(RequestXml xml) {
    }
}
