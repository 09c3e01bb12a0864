package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.spi.ControllerContext;

import java.util.Map;

class NullControllerRequest extends NullServerRequest implements ControllerRequest {
    public void setNodeId(String nodeId) {
    }

    public void setEventData(EventType eventType) {
    }

    public void setEventData(NotificationSeverity severity) {
    }

    public void setEventData(String summary) {
    }

    public void setEventData(Map<String, String> details) {
    }

    public ControllerContext execute() {
        ControllerContext context = new ControllerContext();
        context.setDisabled(true);
        context.setError(SUMMARY);
        return context;
    }

    public boolean isSuccessful() {
        return false;
    }

    public boolean isRequestLoggingEnabled() {
        return false;
    }

    public String getStatusMessage() {
        return SUMMARY;
    }
}
