package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentServicesTest {

    private static final class RecordingSender implements AgentService {
        final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
        volatile boolean accept = true;

        public boolean sendEvent(ServiceEventData event) {
            if (!accept) {
                return false;
            }
            sent.add(event.getSummary());
            return true;
        }

        public boolean isEnabled() {
            return true;
        }
    }

    private static ServiceEventData event(final String summary) {
        return new ServiceEventData() {
            public boolean shouldSend() {
                return true;
            }

            public EventType getEventType() {
                return EventType.AGENT_EVENT;
            }

            public NotificationSeverity getSeverity() {
                return NotificationSeverity.INFO;
            }

            public String getSummary() {
                return summary;
            }

            public Map<String, String> getDetails() {
                return Collections.emptyMap();
            }
        };
    }

    private static void await(AgentServices services) throws InterruptedException {
        for (int i = 0; i < 200 && services.getPendingCount() > 0; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    void eventsPublishedWhilePausedGoOutInOrderOnResume() throws InterruptedException {
        RecordingSender sender = new RecordingSender();
        AgentServices services = new AgentServices(sender);
        services.pauseReporting();
        services.publishEvent(event("first"));
        services.reportEvent(event("second"));
        Thread.sleep(50);
        assertTrue(sender.sent.isEmpty());
        services.resumeReporting();
        await(services);
        assertEquals(List.of("first", "second"), sender.sent);
        services.shutdown();
    }

    @Test
    void eventRefusedByTheSenderStaysPendingUntilTheNextDelivery() throws InterruptedException {
        RecordingSender sender = new RecordingSender();
        sender.accept = false;
        AgentServices services = new AgentServices(sender);
        services.publishEvent(event("kept"));
        Thread.sleep(50);
        assertEquals(1, services.getPendingCount());
        sender.accept = true;
        services.publishEvent(event("next"));
        await(services);
        assertEquals(List.of("kept", "next"), sender.sent);
        services.shutdown();
    }

    @Test
    void repeatedEventsOfATypeAndKeyAreRateLimited() {
        AgentServices services = new AgentServices(new RecordingSender());
        assertTrue(services.shouldSend(EventType.MEMORY, 60000));
        assertFalse(services.shouldSend(EventType.MEMORY, 60000));
        assertTrue(services.shouldSend(EventType.APPLICATION_ERROR, 60000));
        assertTrue(services.shouldReport("limit"));
        assertFalse(services.shouldReport("limit"));
        services.shutdown();
    }
}
