package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;

import java.util.Map;

public interface EventPublisher {
    void publish(AgentEventData event);

    void publishEvent(String eventName, NotificationSeverity severity, EventType type, Map<String, String> tags);

    void publishInfoEvent(String eventName, Map<String, String> tags);

    void publishInfoEvent(String eventName, Map<String, String> tags, String componentName);

    void publishErrorEvent(String eventName, Map<String, String> tags, boolean promoteMdcToTags);

    void publishErrorEvent(String eventName, Map<String, String> tags, String componentName, boolean promoteMdcToTags);
}
