package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.ChannelManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.commonservices.ServiceEventData;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.util.org.apache.log4j.MDC;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

class DefaultChannelManager implements ChannelManager {
    private final AgentServices agentServices;

    DefaultChannelManager(IConfigurationChannel configChannel) {
        this.agentServices = new AgentServices(new ControllerNotifier(configChannel));
    }

    public AgentServices getAgentServices() {
        return agentServices;
    }

    public AgentServices getSink() {
        return agentServices;
    }

    public AgentServices getEventPublisher() {
        return agentServices;
    }

    public void publish(AgentEventData event) {
        agentServices.publishEvent(event);
    }

    public void publishEvent(String eventName, NotificationSeverity severity, EventType type, Map<String, String> tags) {
        agentServices.publishEvent(new NamedEvent(type, severity, eventName, tags));
    }

    public void publishInfoEvent(String eventName, Map<String, String> tags) {
        publishInfoEvent(eventName, tags, null);
    }

    public void publishInfoEvent(String eventName, Map<String, String> tags, String componentName) {
        publishEvent(eventName, NotificationSeverity.INFO, EventType.AGENT_EVENT, withComponent(tags, componentName));
    }

    public void publishErrorEvent(String eventName, Map<String, String> tags, boolean promoteMdcToTags) {
        publishErrorEvent(eventName, tags, null, promoteMdcToTags);
    }

    public void publishErrorEvent(String eventName, Map<String, String> tags, String componentName, boolean promoteMdcToTags) {
        Map<String, String> details = withComponent(tags, componentName);
        if (promoteMdcToTags) {
            Hashtable context = MDC.getContext();
            if (context != null) {
                for (Object key : context.keySet()) {
                    details.put(String.valueOf(key), String.valueOf(context.get(key)));
                }
            }
        }
        publishEvent(eventName, NotificationSeverity.ERROR, EventType.APPLICATION_ERROR, details);
    }

    private static Map<String, String> withComponent(Map<String, String> tags, String componentName) {
        Map<String, String> details = new HashMap<String, String>();
        if (tags != null) {
            details.putAll(tags);
        }
        if (componentName != null) {
            details.put("component", componentName);
        }
        return details;
    }

    private static final class NamedEvent implements ServiceEventData {
        private final EventType type;
        private final NotificationSeverity severity;
        private final String summary;
        private final Map<String, String> details;

        NamedEvent(EventType type, NotificationSeverity severity, String summary, Map<String, String> details) {
            this.type = type;
            this.severity = severity;
            this.summary = summary;
            this.details = details == null ? Collections.<String, String>emptyMap() : details;
        }

        public boolean shouldSend() {
            return type != null;
        }

        public EventType getEventType() {
            return type;
        }

        public NotificationSeverity getSeverity() {
            return severity;
        }

        public String getSummary() {
            return summary;
        }

        public Map<String, String> getDetails() {
            return details;
        }

        @Override
        public String toString() {
            return type + ": " + summary + " " + details;
        }
    }
}
