package com.fenvetra.ee.agent.debug;

import com.fenvetra.ee.agent.debug.events.AgentDebugEvent;

public class AgentDebugEventSender {
    public static volatile boolean hasAgentListeners;
    public static volatile boolean hasBTChannelListeners;
    public static volatile boolean hasConfigChannelListeners;
    public static volatile boolean hasEventListeners;
    public static volatile boolean hasSnapshotListeners;
    public static volatile boolean hasTSSListeners;
    public static volatile boolean hasTransactionEventListeners;
    public static volatile boolean hasTransformationListeners;

    private static final AgentDebugEventSender instance = new AgentDebugEventSender();

    private volatile AgentDebugLogger logger;

    public static AgentDebugEventSender getInstance() {
        return instance;
    }

    public static void initLogger(AgentDebugLogger debugLogger) {
        instance.logger = debugLogger;
        boolean enabled = debugLogger != null;
        hasAgentListeners = enabled;
        hasBTChannelListeners = enabled;
        hasConfigChannelListeners = enabled;
        hasEventListeners = enabled;
        hasSnapshotListeners = enabled;
        hasTSSListeners = enabled;
        hasTransactionEventListeners = enabled;
        hasTransformationListeners = enabled;
    }

    public void onEvent(AgentDebugEvent event) {
        AgentDebugLogger current = logger;
        if (current != null && event != null) {
            current.log(event);
        }
    }
}
