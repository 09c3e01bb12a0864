package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent;
import com.fenvetra.ee.util.TimeFormatter;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Records the start of a slow or error diagnostic session: in the log and to the agent's debug listeners.
 */
final class SnapshotWriter {

    private static final Logger logger = Logger.getLogger(SnapshotWriter.class);

    private SnapshotWriter() {
    }

    static void writeSlowSnapshot(AgentKernel agentKernel, long agentId, SnapshotConfig config, String description,
                                  long startTime, String sessionId) {
        write("slow", agentId, config, description, startTime, sessionId);
    }

    static void writeErrorSnapshot(AgentKernel agentKernel, long agentId, SnapshotConfig config, String description,
                                   long startTime, String sessionId) {
        write("error", agentId, config, description, startTime, sessionId);
    }

    private static void write(String kind, long agentId, SnapshotConfig config, String description, long startTime,
                              String sessionId) {
        logger.info(kind + " diagnostic session " + sessionId + " for " + agentId + " at " + TimeFormatter.format(startTime)
                + ": " + description + " (" + config.getMaxCalls() + " snapshots in " + config.getWindowMinutes() + " minutes)");
        if (AgentDebugEventSender.hasSnapshotListeners) {
            try {
                AgentDebugSnapshotEvent event = new AgentDebugSnapshotEvent(kind);
                event.setDiagSessionGuid(sessionId);
                event.setEventObject(description);
                AgentDebugEventSender.getInstance().onEvent(event);
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
        }
    }
}
