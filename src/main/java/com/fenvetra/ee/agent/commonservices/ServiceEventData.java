package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;

import java.util.Map;

/**
 * An agent event as the event services send it to the controller.
 */
public interface ServiceEventData {

    boolean shouldSend();

    EventType getEventType();

    NotificationSeverity getSeverity();

    String getSummary();

    Map<String, String> getDetails();
}
