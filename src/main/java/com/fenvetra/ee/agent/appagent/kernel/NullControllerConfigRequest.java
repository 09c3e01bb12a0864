package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.rest.controller.request.ControllerConfigRequest;
import com.fenvetra.ee.util.spi.ControllerContext;

class NullControllerConfigRequest extends NullServerRequest implements ControllerConfigRequest {
    private final ControllerContext context;

    NullControllerConfigRequest() {
        this(null);
    }

    NullControllerConfigRequest(ControllerContext context) {
        this.context = context;
    }

    @Override
    public String getSummary() {
        return context == null ? SUMMARY : SUMMARY + ": " + context.getMessage();
    }
}
