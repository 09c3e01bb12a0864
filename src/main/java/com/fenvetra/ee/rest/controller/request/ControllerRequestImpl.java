package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class ControllerRequestImpl extends RequestBase implements ControllerRequest {
    static final String NAME = "event";

    private String nodeId;
    private EventType eventType;
    private NotificationSeverity severity;
    private String summary;
    private final Map<String, String> details = new LinkedHashMap<String, String>();

    public ControllerRequestImpl(String host, int port, String machineId, AgentLogger logger) {
        super(host, port, machineId, logger);
    }

    public ControllerRequestImpl(ControllerContext response, AgentLogger logger) {
        super(response, logger);
    }

    protected String getRequestName() {
        return NAME;
    }

    protected void writePayload(RequestXml xml) {
        xml.attribute("nodeId", this.nodeId).attribute("type", this.eventType).attribute("severity", this.severity)
                .attribute("summary", this.summary);
        for (Map.Entry<String, String> detail : this.details.entrySet()) {
            Map<String, String> attributes = new LinkedHashMap<String, String>();
            attributes.put("name", detail.getKey());
            attributes.put("value", detail.getValue());
            xml.child("detail", attributes);
        }
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setEventData(EventType eventType) {
        this.eventType = eventType;
    }

    public void setEventData(NotificationSeverity severity) {
        this.severity = severity;
    }

    public void setEventData(String summary) {
        this.summary = summary;
    }

    public void setEventData(Map<String, String> details) {
        if (details != null) {
            this.details.putAll(details);
        }
    }

    public ControllerContext execute() {
        return exchange();
    }

    public boolean isSuccessful() {
        return isResponseOk();
    }
}
