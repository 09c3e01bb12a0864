package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The agent's event service: queues the events that services publish and hands them, in order and off the
 * caller's thread, to the agent service that sends them to the controller; rate-limits repeated events by type.
 */
public class AgentServices implements ServiceManager {

    public static final int MAX_PENDING_EVENTS = 500;
    public static final int KEY_REPORT_INTERVAL_MILLIS = 15 * 60 * 1000;

    private static final Logger LOG = Logger.getLogger(AgentServices.class.getName());

    private final AgentService sender;
    private final Deque<ServiceEventData> pending = new ArrayDeque<ServiceEventData>();
    private final Map<EventType, Long> lastSent = new ConcurrentHashMap<EventType, Long>();
    private final Map<String, Long> lastReported = new ConcurrentHashMap<String, Long>();
    private final ExecutorService executor;
    private volatile boolean paused;

    public AgentServices(AgentService sender) {
        this.sender = sender;
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "AgentEventSender");
                t.setDaemon(true);
                return t;
            }
        });
    }

    public AgentServices getEventService() {
        return this;
    }

    public AgentServices getAgentServices() {
        return this;
    }

    public AgentServices getEventReporter() {
        return this;
    }

    public AgentServices getEventLimiter() {
        return this;
    }

    /**
     * True, and the interval restarts, when nothing was reported under this key in the last 15 minutes.
     */
    public boolean shouldReport(String key) {
        long now = System.currentTimeMillis();
        synchronized (lastReported) {
            Long last = lastReported.get(key);
            if (last != null && now - last.longValue() < KEY_REPORT_INTERVAL_MILLIS) {
                return false;
            }
            lastReported.put(key, Long.valueOf(now));
            return true;
        }
    }

    public void report(String key, String message, Map<String, ?> details) {
        publishEvent(new MessageEvent(EventType.AGENT_DIAGNOSTICS, NotificationSeverity.WARN,
                details == null || details.isEmpty() ? message : message + " " + details));
    }

    public void publishEvent(ServiceEventData event) {
        if (event == null) {
            return;
        }
        synchronized (pending) {
            if (pending.size() >= MAX_PENDING_EVENTS) {
                pending.pollFirst();
            }
            pending.addLast(event);
        }
        scheduleDelivery();
    }

    public void publish(ServiceEventData event) {
        publishEvent(event);
    }

    public void reportEvent(ServiceEventData event) {
        publishEvent(event);
    }

    public void sendEvent(ServiceEventData event) {
        publishEvent(event);
    }

    public void addEvent(ServiceEventData event) {
        publishEvent(event);
    }

    /**
     * True, and the interval restarts, when no event of this type went out in the last {@code intervalMillis}.
     */
    public boolean shouldSend(EventType type, int intervalMillis) {
        long now = System.currentTimeMillis();
        synchronized (lastSent) {
            Long last = lastSent.get(type);
            if (last != null && now - last.longValue() < intervalMillis) {
                return false;
            }
            lastSent.put(type, Long.valueOf(now));
            return true;
        }
    }

    public boolean isReportDue(EventType type, int intervalMillis) {
        return shouldSend(type, intervalMillis);
    }

    public void send(EventType type, String message) {
        publishEvent(new MessageEvent(type, NotificationSeverity.WARN, message));
    }

    public void raiseEvent(EventType type, String message) {
        send(type, message);
    }

    public void pauseReporting() {
        paused = true;
    }

    public void resumeReporting() {
        paused = false;
        scheduleDelivery();
    }

    public boolean isPaused() {
        return paused;
    }

    public int getPendingCount() {
        synchronized (pending) {
            return pending.size();
        }
    }

    public void shutdown() {
        executor.shutdown();
        if (sender != null) {
            sender.shutdown();
        }
    }

    private void scheduleDelivery() {
        if (paused || sender == null || executor.isShutdown()) {
            return;
        }
        try {
            executor.execute(new Runnable() {
                public void run() {
                    deliverPending();
                }
            });
        } catch (RuntimeException e) {
            LOG.debug("Event delivery not scheduled", e);
        }
    }

    void deliverPending() {
        while (!paused && sender.isEnabled()) {
            ServiceEventData event;
            synchronized (pending) {
                event = pending.peekFirst();
            }
            if (event == null) {
                return;
            }
            boolean sent;
            try {
                sent = sender.sendEvent(event);
            } catch (RuntimeException e) {
                LOG.warn("Could not send event " + event.getEventType(), e);
                sent = false;
            }
            if (!sent) {
                return;
            }
            synchronized (pending) {
                if (pending.peekFirst() == event) {
                    pending.pollFirst();
                }
            }
        }
    }

    private static final class MessageEvent implements ServiceEventData {

        private final EventType type;
        private final NotificationSeverity severity;
        private final String summary;

        MessageEvent(EventType type, NotificationSeverity severity, String summary) {
            this.type = type;
            this.severity = severity;
            this.summary = summary;
        }

        public boolean shouldSend() {
            return true;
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
            return Collections.emptyMap();
        }

        @Override
        public String toString() {
            return type + ": " + summary;
        }
    }
}
